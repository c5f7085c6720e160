/*
 * Owns the app's SQLite database through OrmLite. It creates one table per entity when the
 * database file is first made, hands out a cached DAO per entity, and can empty every table while
 * keeping the schema. Each getter creates its DAO on first use and reuses it afterwards; close
 * drops all cached DAOs, so calls after close get fresh ones from getDao. ProfileResult is the one
 * entity keyed by String, matching the composite text id used to look results up.
 */
package com.dorvatia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dorvatia.entity.Collection;
import com.dorvatia.entity.Draw;
import com.dorvatia.entity.DrawWidgets;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.Problem;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.entity.User;

import java.sql.SQLException;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "rubio_database.db";
    /**
     * Raising this value makes the open helper call onUpgrade with the old and new numbers on
     * devices that hold an older database file.
     */
    private static final int DATABASE_VERSION = 7;
    private Dao<Collection,Long> collectionDao;
    private Dao<Notebook,Long> notebookDao;
    private Dao<Page,Long> pageDao;
    private Dao<PageContent,Long> pageContentDao;
    private Dao<Problem,Long> problemDao;
    private Dao<Operation,Long> operationDao;
    private Dao<Draw,Long> drawDao;
    private Dao<DrawWidgets,Long> drawWidgetsDao;
    private Dao<User,Long> userDao;
    private Dao<Profile,Long> profileDao;
    private Dao<ProfileResult,String> profileResultDao;
    private Dao<Stat,Long> statDao;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    /**
     * Runs when the database file is first created. Tables are created one after another; if any
     * creation fails, the error is logged and rethrown unchecked, so opening the database fails
     * instead of going on with a partial schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DrawWidgets.class);
            TableUtils.createTable(connectionSource, Draw.class);
            TableUtils.createTable(connectionSource, Operation.class);
            TableUtils.createTable(connectionSource, Problem.class);
            TableUtils.createTable(connectionSource, PageContent.class);
            TableUtils.createTable(connectionSource, Page.class);
            TableUtils.createTable(connectionSource, Notebook.class);
            TableUtils.createTable(connectionSource, Collection.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Profile.class);
            TableUtils.createTable(connectionSource, ProfileResult.class);
            TableUtils.createTable(connectionSource, Stat.class);
        } catch (SQLException e) {
            Log.e(DataBaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The body is empty, so moving to a higher version leaves existing tables and rows as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Every DAO getter below follows the same lazy pattern. The first call asks OrmLite for the
     * DAO and stores it, and later calls return the stored instance until close resets it.
     */
    public Dao<DrawWidgets, Long> getDrawWidgetsDao() throws SQLException {
        if (drawWidgetsDao == null) {
            drawWidgetsDao = getDao(DrawWidgets.class);
        }

        return drawWidgetsDao;
    }

    public Dao<Draw, Long> getDrawDao() throws SQLException {
        if (drawDao == null) {
            drawDao = getDao(Draw.class);
        }

        return drawDao;
    }

    public Dao<Operation, Long> getOperationDao() throws SQLException {
        if (operationDao == null) {
            operationDao = getDao(Operation.class);
        }

        return operationDao;
    }

    public Dao<Problem, Long> getProblemDao() throws SQLException {
        if (problemDao == null) {
            problemDao = getDao(Problem.class);
        }

        return problemDao;
    }

    public Dao<PageContent, Long> getPageContentDao() throws SQLException {
        if (pageContentDao == null) {
            pageContentDao = getDao(PageContent.class);
        }

        return pageContentDao;
    }

    public Dao<Notebook, Long> getNotebookDao() throws SQLException {
        if (notebookDao == null) {
            notebookDao = getDao(Notebook.class);
        }

        return notebookDao;
    }

    public Dao<Page, Long> getPageDao() throws SQLException {
        if (pageDao == null) {
            pageDao = getDao(Page.class);
        }

        return pageDao;
    }

    public Dao<Collection, Long> getCollectionDao() throws SQLException {
        if (collectionDao == null) {
            collectionDao = getDao(Collection.class);
        }

        return collectionDao;
    }

    public Dao<User, Long> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }

        return userDao;
    }

    public Dao<Profile, Long> getProfileDao() throws SQLException {
        if (profileDao == null) {
            profileDao = getDao(Profile.class);
        }

        return profileDao;
    }

    /**
     * Typed with a String id because ProfileResult rows are keyed by text such as "5-12" rather
     * than a number.
     */
    public Dao<ProfileResult, String> getProfileResultDao() throws SQLException {
        if (profileResultDao == null) {
            profileResultDao = getDao(ProfileResult.class);
        }

        return profileResultDao;
    }

    public Dao<Stat, Long> getStatDao() throws SQLException {
        if (statDao == null) {
            statDao = getDao(Stat.class);
        }

        return statDao;
    }

    /**
     * Deletes all rows from every table but keeps the tables themselves. An SQLException stops the
     * sequence, so tables after the failing one keep their rows, and the error is only printed,
     * not passed to the caller.
     */
    public void clearTables() {
        ConnectionSource connectionSource = getConnectionSource();
        try {
            TableUtils.clearTable(connectionSource, DrawWidgets.class);
            TableUtils.clearTable(connectionSource, Draw.class);
            TableUtils.clearTable(connectionSource, Operation.class);
            TableUtils.clearTable(connectionSource, Problem.class);
            TableUtils.clearTable(connectionSource, PageContent.class);
            TableUtils.clearTable(connectionSource, Page.class);
            TableUtils.clearTable(connectionSource, Notebook.class);
            TableUtils.clearTable(connectionSource, Collection.class);
            TableUtils.clearTable(connectionSource, User.class);
            TableUtils.clearTable(connectionSource, Profile.class);
            TableUtils.clearTable(connectionSource, ProfileResult.class);
            TableUtils.clearTable(connectionSource, Stat.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The base close runs first. Then every cached DAO reference is dropped, so the next getter
     * call builds a new DAO instead of reusing one from before the close.
     */
    @Override
    public void close() {
        super.close();
        drawWidgetsDao = null;
        drawDao = null;
        operationDao = null;
        problemDao = null;
        pageContentDao = null;
        pageDao = null;
        notebookDao = null;
        collectionDao = null;
        userDao = null;
        profileDao = null;
        profileResultDao = null;
        statDao = null;
    }
}
