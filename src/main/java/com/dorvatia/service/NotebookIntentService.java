/*
 * Syncs the notebook catalogue, user profiles and notebook results from the REST service into the
 * local ORMLite database, and reports progress as integer codes through a caller-supplied
 * ResultReceiver. onHandleIntent reads the option extra and routes to one of four flows after
 * checking connectivity and, for three of them, login. Collection sync runs through a Retrofit
 * callback and, when notebooks need downloading, puts them in the static notebooksToDownload list
 * and sends status 3. The results flows fetch each stored notebook in turn and count down
 * notebooksQuantity, so status 1 goes out after the last notebook is handled. Status 2 is sent
 * only when there is no internet.
 */
package com.dorvatia.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorvatia.RubioApplication;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Collection;
import com.dorvatia.entity.Content;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.entity.dto.CollectionResponse;
import com.dorvatia.entity.dto.ListResult;
import com.dorvatia.entity.dto.ListResultResponse;
import com.dorvatia.entity.dto.ProfileListResponse;
import com.dorvatia.entity.dto.ProfileResultRequest;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * IntentService delivers queued intents to onHandleIntent on a worker thread one after another, so
 * receiver and notebooksQuantity are reassigned by each intent before use.
 */
public class NotebookIntentService extends IntentService {

    /**
     * Keys of the intent extras this service reads.
     */
    public static final String RECEIVER = "receiver";
    public static final String NOTEBOOK_OPTION = "notebookOption";
    public static final String PROFILE_ID = "profileId";
    public static final String NOTEBOOK_ID = "notebookId";

    /**
     * Accepted values of the NOTEBOOK_OPTION extra; a missing extra reads as -1, and that or any
     * other value makes the service do nothing and send no status.
     */
    public static final int GET_MY_COLLECTIONS = 1;
    public static final int DOWNLOAD_PROFILES = 2;
    public static final int DOWNLOAD_PROFILES_AND_NOTEBOOK_RESULTS = 3;
    public static final int DOWNLOAD_NOTEBOOK_RESULTS = 4;

    /**
     * Taken from each intent; when the caller passes no receiver it is null and sendStatus drops
     * every status.
     */
    ResultReceiver receiver;

    /**
     * Public and static, so the list is visible to any class in the process and outlives this
     * service instance; it is set only just before status 3 is sent and cleared when a new
     * collection sync starts.
     */
    public static List<Notebook> notebooksToDownload;
    /**
     * Countdown of notebooks still to process in a results flow; set to the notebook count,
     * decremented once per notebook in finishNotebookListResultsService.
     */
    int notebooksQuantity = 0;

    public NotebookIntentService() {
        super(NotebookIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("Rubio", "Notebook Intent Service started");
        // Read before the connectivity check so the no-internet status can still reach the caller.
        receiver = intent.getParcelableExtra(RECEIVER);

        if (RubioUtils.isInternetEnabled() == false) {
            Log.i("Rubio", "Internet is not enabled. Not Notebook sync process");
            sendStatus(2);
            return;
        }

        int option = intent.getIntExtra(NOTEBOOK_OPTION, -1);

        if (option != -1) {
            switch (option) {
                case GET_MY_COLLECTIONS:
                    // Cleared first so a list from an earlier sync is not mistaken for this run's
                    // result while the request is in flight.
                    notebooksToDownload = null;
                    getMyCollections();
                    break;
                case DOWNLOAD_PROFILES:
                    if (!RubioUtils.isLoggedIn()) {
                        Log.i("Rubio", "Not logged in. Not Profile and results sync process");
                        sendStatus(1);
                        return;
                    }
                    // Status 1 is sent as soon as downloadProfiles returns; profile rows are
                    // written when their images finish loading, so they can land after this
                    // status.
                    downloadProfiles();
                    sendStatus(1);
                    break;
                case DOWNLOAD_NOTEBOOK_RESULTS:
                    if (!RubioUtils.isLoggedIn()) {
                        Log.i("Rubio", "Not logged in. Not Notebook results sync process");
                        sendStatus(1);
                        return;
                    }
                    // Defaults to -1 when the extra is absent, and that value is then used as the
                    // profile id both in the REST request and in the delete filters.
                    Long idProfile = intent.getLongExtra(PROFILE_ID, -1);
                    downloadNotebookResultsByProfile(idProfile);
                    break;
                case DOWNLOAD_PROFILES_AND_NOTEBOOK_RESULTS:
                    if (!RubioUtils.isLoggedIn()) {
                        Log.i("Rubio", "Not logged in. Not Profile and results sync process");
                        sendStatus(1);
                        return;
                    }
                    // No sendStatus here: downloadNotebookResults sends status 1 itself, through
                    // the countdown or its own early exits.
                    downloadProfiles();
                    downloadNotebookResults();
                    break;
            }
        }
    }

    private void getMyCollections() {
        Log.i("Rubio", "Get my collections");
        // Every exit of this callback sends a status: 3 when notebooks are queued, 1 for nothing
        // to download, a null body, a database error or a network failure.
        Callback<CollectionResponse> callback = new Callback<CollectionResponse>() {

            @Override
            public void success(CollectionResponse response, Response rawResponse) {
                if (response == null) {
                    sendStatus(1);
                    return;
                }
                // A fresh helper per callback, closed in the finally block, which also runs on the
                // early return when the data list is null.
                DataBaseHelper helper = RubioApplication.createDatabaseHelper();
                try {
                    Dao<Collection, Long> collectionDao = helper.getCollectionDao();
                    Dao<Notebook, Long> notebookDao = helper.getNotebookDao();

                    List<Collection> collections = response.getData();
                    if (collections == null) {
                        sendStatus(1);
                        return;
                    }

                    List<Notebook> downloadNotebooks = new ArrayList<Notebook>();

                    for (final Collection collection : collections) {
                        // The collection is stored before its notebooks so each notebook can point
                        // at a persisted collection.
                        collectionDao.createOrUpdate(collection);
                        if (collection.getNotebooks() != null) {
                            for (Notebook notebook : collection.getNotebooks()) {
                                if (notebook != null) {
                                    notebook.setCollection(collection);
                                    Notebook notebookDb = notebookDao.queryForId(notebook.getId());
                                    // Assumes the notebook is up to date; the branches below flip
                                    // it to false only for notebooks that get queued.
                                    notebook.setDownloaded(true);
                                    // Queue the notebook when it is not downloaded yet or its zip version is newer
                                    if ((notebookDb == null) || (notebookDb.isDownloaded() == false)) {
                                        // A notebook with zip 0 is never queued, so a new notebook
                                        // with zip 0 is inserted marked downloaded.
                                        if (notebook.getZip() > 0) {
                                            downloadNotebooks.add(notebook);
                                            notebook.setDownloaded(false);
                                        }
                                    } else {
                                        // Example: stored zip 3 and downloaded, server zip 5, so
                                        // the notebook is queued with downloaded false; with
                                        // server zip 3 it stays marked downloaded and is not
                                        // queued.
                                        if (notebookDb.getZip() < notebook.getZip()) {
                                            downloadNotebooks.add(notebook);
                                            notebook.setDownloaded(false);
                                        }
                                    }
                                    // Only new notebooks are inserted; an existing row keeps its
                                    // stored zip and downloaded values, so the flags set above
                                    // reach the database only for new rows and otherwise live on
                                    // the queued objects.
                                    if (notebookDb == null) {
                                        notebookDao.create(notebook);
                                    }
                                }
                            }
                        }
                    }

                    // The queued notebook objects carry their collection and downloaded false,
                    // ready for whoever reads notebooksToDownload after status 3.
                    if (downloadNotebooks.size() > 0) {
                        Log.i("Rubio", "Creating : " + downloadNotebooks.size() + " notebooks");
                        notebooksToDownload = downloadNotebooks;
                        sendStatus(3);
                    } else {
                        Log.i("Rubio", "There is not notebooks to download");
                        sendStatus(1);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    sendStatus(1);
                } finally {
                    helper.close();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                sendStatus(1);
            }
        };

        // Without a login the public catalogue is fetched instead, through the same callback.
        if (!RubioUtils.isLoggedIn()) {
            RestService.getPublicCollections(callback);
        } else {
            RestService.getMyCollections(callback);
        }

    }

    private void downloadProfiles() {
        Log.i("Rubio", "Download profiles service");
        DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        try {
            // Blocking call on the worker thread; it returns the parsed response rather than using
            // a callback.
            final ProfileListResponse profileListResponse = RestService.listProfiles();
            Log.i("Rubio", "PROFILE RESULT");

            // Nothing to store, so the helper is released and no row is touched.
            if ((profileListResponse == null) || (profileListResponse.getData() == null)) {
                helper.close();
                return;
            }

            final Dao<Profile, Long> dao = helper.getProfileDao();

            Callable<Void> callable = new Callable<Void>() {

                @Override
                public Void call() throws Exception {

                    for (final Profile profile : profileListResponse.getData()) {
                        if (profile != null) {
                            Profile profileDb = dao.queryForId(profile.getId());
                            // A profile is refreshed only when there is no local copy or the local
                            // copy is flagged sync; any other stored profile is left as it is.
                            if (profileDb == null || profileDb.isSync()) {
                                // Profiles without an image path are skipped entirely, so they are
                                // never written by this method.
                                if (profile.getImage() != null) {
                                    // loadImage is asynchronous, so the database write below
                                    // happens in the listener when the bitmap arrives, after the
                                    // batch has returned.
                                    ImageLoader.getInstance().loadImage(RubioConstants.MEDIA_URL + profile.getImage(), new SimpleImageLoadingListener() {

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);

                                            try {
                                                // The image is stored as bytes on the profile, and
                                                // the profile is marked sync before the upsert.
                                                profile.setImageBytes(RubioUtils.convertBitmapToBytes(loadedImage));
                                                profile.setSync(true);
                                                dao.createOrUpdate(profile);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }

                    return null;
                }
            };

            // Runs the whole loop through callBatchTasks on the profile DAO; exceptions from it
            // fall into the catch below.
            dao.callBatchTasks(callable);

        } catch (Exception e) {
            e.printStackTrace();
            helper.close();
        }
    }

    private void downloadNotebookResultsByProfile(Long idProfile) {

        // Same flow as downloadNotebookResults, but every request and delete is scoped to one
        // profile.
        DataBaseHelper helper = RubioApplication.createDatabaseHelper();

        List<Notebook> notebooks = null;

        try {
            Dao<Notebook, Long> dao = helper.getNotebookDao();
            notebooks = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            sendStatus(1);
            helper.close();
            return;
        }


        // No stored notebooks means no countdown, so status 1 must be sent here or the caller
        // would hear nothing.
        if (notebooks == null || notebooks.size() == 0) {
            sendStatus(1);
            helper.close();
            return;
        }

        // Each getProfileNotebookResults call reaches finishNotebookListResultsService exactly
        // once on every path, so with 3 notebooks the counter goes 3, 2, 1, 0 and status 1 is sent
        // after the third.
        notebooksQuantity = notebooks.size();

        for (Notebook notebook : notebooks) {
            getProfileNotebookResults(notebook, idProfile);
        }
        helper.close();
    }

    /**
     * Fetches one notebook's results for one profile, replaces the stored stats and upserts the
     * results, then counts the notebook as done.
     */
    private void getProfileNotebookResults(Notebook notebook, Long profileId) {
        if (notebook == null) {
            finishNotebookListResultsService();
            return;
        }

        ListResultResponse response = null;

        try {
            // An exception leaves response null, which the check below turns into a counted-down
            // skip.
            response = RestService.getProfileNotebookResults(notebook.getId(), profileId);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A missing meta block or a nonzero error code also counts as done, so one failing
        // notebook does not stall the countdown.
        if ((response == null) || (response.getMeta() == null) || (response.getMeta().getError() != 0)) {
            finishNotebookListResultsService();
            return;
        }

        if (response.getInfo() == null) {
            finishNotebookListResultsService();
            return;
        }

        final ListResult listResult = response.getInfo();
        // The delete below filters on the notebook id from the response, while the inserted stats
        // point at the local notebook object.
        final Long notebookId = listResult.getNotebookId();
        final List<Stat> notebookStats = listResult.getNotebookStats();
        final List<Stat> pageStats = listResult.getPageStats();
        final List<ProfileResultRequest> results = listResult.getResults();

        DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        try {

            final Dao<Stat, Long> dao = helper.getStatDao();

            Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    if (notebookStats != null) {
                        DeleteBuilder<Stat, Long> deleteBuilder = dao.deleteBuilder();
                        // Deleting this profile's notebook stats before inserting keeps repeated
                        // syncs from piling up duplicate rows.
                        deleteBuilder.where().eq("notebook_id", notebookId).and().eq("profile_id", profileId);
                        deleteBuilder.delete();
                        for (Stat stat : notebookStats) {
                            stat.setNotebook(notebook);
                            Profile profile = new Profile();
                            profile.setId(profileId);
                            stat.setProfile(profile);
                            dao.create(stat);
                        }
                    }

                    if (pageStats != null) {
                        // Collects distinct page ids for the delete, e.g. stats for pages 10, 10,
                        // 11 give [10, 11].
                        List<Long> pageIds = new ArrayList<Long>();
                        for (Stat pageStat : pageStats) {
                            if (pageIds.contains(pageStat.getPageId()) == false) {
                                pageIds.add(pageStat.getPageId());
                            }
                        }
                        // Skipped for an empty list so no delete with an empty IN clause is
                        // issued.
                        if (pageIds.size() > 0) {
                            DeleteBuilder<Stat, Long> deleteBuilder = dao.deleteBuilder();
                            deleteBuilder.where().in("page_id", pageIds).and().eq("profile_id", profileId);
                            deleteBuilder.delete();
                        }
                        for (Stat stat : pageStats) {
                            Page page = new Page();
                            page.setId(stat.getPageId());
                            stat.setPage(page);
                            Profile profile = new Profile();
                            // Page stats take their profile from the stat itself, whereas notebook
                            // stats above use the profileId parameter.
                            profile.setId(stat.getProfileId());
                            stat.setProfile(profile);
                            dao.create(stat);
                        }
                    }

                    if (results != null) {
                        Dao<ProfileResult, String> daoResult = helper.getProfileResultDao();
                        for (ProfileResultRequest res : results) {
                            ProfileResult result = new ProfileResult();
                            result.setResult(res.getResult());
                            result.setState(res.getState());
                            result.setSync(true);
                            result.setSubresults(res.getSubresults());
                            result.setLeftover(res.getLeftover());
                            // The key is profile id and element id joined by a dash, e.g. profile
                            // 7 and element 42 give "7-42", so createOrUpdate overwrites the same
                            // row on every sync.
                            result.setId(res.getProfile_id() + "-" + res.getElement_id());
                            Content c = new Content();
                            c.setId(res.getElement_id());
                            result.setContent(c);
                            Profile profile = new Profile();
                            profile.setId(profileId);
                            result.setProfile(profile);
                            daoResult.createOrUpdate(result);
                        }
                    }

                    return null;
                }
            };

            // Runs the deletes and inserts as one batch on the stat DAO; any exception is only
            // printed.
            dao.callBatchTasks(callable);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }
        // Outside the try, so the notebook is counted once whether the batch succeeded or threw.
        finishNotebookListResultsService();
    }

    /**
     * Same shape as downloadNotebookResultsByProfile, but it covers the results of all profiles
     * for each notebook.
     */
    private void downloadNotebookResults() {

        DataBaseHelper helper = RubioApplication.createDatabaseHelper();

        List<Notebook> notebooks = null;

        try {
            Dao<Notebook, Long> dao = helper.getNotebookDao();
            notebooks = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            sendStatus(1);
            helper.close();
            return;
        }


        if (notebooks == null || notebooks.size() == 0) {
            sendStatus(1);
            helper.close();
            return;
        }

        // With 3 notebooks, status 1 is sent after the third call to getNotebookListResuls
        // finishes.
        notebooksQuantity = notebooks.size();

        for (Notebook notebook : notebooks) {
            getNotebookListResuls(notebook);
        }
        helper.close();
    }


    /**
     * Like getProfileNotebookResults, but the deletes are not scoped to a profile and each row
     * keeps the profile id sent by the server.
     */
    private void getNotebookListResuls(Notebook notebook) {

        if (notebook == null) {
            finishNotebookListResultsService();
            return;
        }

        ListResultResponse response = null;

        try {
            response = RestService.getNotebookResults(notebook.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }


        if ((response == null) || (response.getMeta() == null) || (response.getMeta().getError() != 0)) {
            finishNotebookListResultsService();
            return;
        }

        if (response.getInfo() == null) {
            finishNotebookListResultsService();
            return;
        }

        final ListResult listResult = response.getInfo();
        final Long notebookId = listResult.getNotebookId();
        final List<Stat> notebookStats = listResult.getNotebookStats();
        final List<Stat> pageStats = listResult.getPageStats();
        final List<ProfileResultRequest> results = listResult.getResults();

        DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        try {

            final Dao<Stat, Long> dao = helper.getStatDao();

            Callable<Void> callable = new Callable<Void>() {

                @Override
                public Void call() throws Exception {

                    if (notebookStats != null) {
                        DeleteBuilder<Stat, Long> deleteBuilder = dao.deleteBuilder();
                        // Removes the notebook's stats for every profile before the fresh set is
                        // inserted.
                        deleteBuilder.where().eq("notebook_id", notebookId);
                        deleteBuilder.delete();
                        for (Stat stat : notebookStats) {
                            stat.setNotebook(notebook);
                            Profile profile = new Profile();
                            // Each notebook stat keeps the profile id reported by the server.
                            profile.setId(stat.getProfileId());
                            stat.setProfile(profile);
                            dao.create(stat);
                        }
                    }

                    if (pageStats != null) {
                        List<Long> pageIds = new ArrayList<Long>();
                        for (Stat pageStat : pageStats) {
                            if (pageIds.contains(pageStat.getPageId()) == false) {
                                pageIds.add(pageStat.getPageId());
                            }
                        }
                        if (pageIds.size() > 0) {
                            DeleteBuilder<Stat, Long> deleteBuilder = dao.deleteBuilder();
                            // Removes the listed pages' stats for every profile, not just one.
                            deleteBuilder.where().in("page_id", pageIds);
                            deleteBuilder.delete();
                        }
                        for (Stat stat : pageStats) {
                            Page page = new Page();
                            page.setId(stat.getPageId());
                            stat.setPage(page);
                            Profile profile = new Profile();
                            profile.setId(stat.getProfileId());
                            stat.setProfile(profile);
                            dao.create(stat);
                        }
                    }

                    if (results != null) {
                        Dao<ProfileResult, String> daoResult = helper.getProfileResultDao();
                        for (ProfileResultRequest res : results) {
                            ProfileResult result = new ProfileResult();
                            result.setResult(res.getResult());
                            result.setState(res.getState());
                            result.setSync(true);
                            result.setSubresults(res.getSubresults());
                            result.setLeftover(res.getLeftover());
                            result.setId(res.getProfile_id() + "-" + res.getElement_id());
                            Content c = new Content();
                            c.setId(res.getElement_id());
                            result.setContent(c);
                            Profile profile = new Profile();
                            // The profile comes from the result itself, matching the profile part
                            // of its key.
                            profile.setId(res.getProfile_id());
                            result.setProfile(profile);
                            daoResult.createOrUpdate(result);
                        }
                    }

                    return null;
                }
            };

            dao.callBatchTasks(callable);

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }
        finishNotebookListResultsService();
    }

    private void finishNotebookListResultsService() {
        // Uses <= 0 rather than == 0, so a call after the count has reached zero still sends
        // status 1.
        notebooksQuantity--;
        if (notebooksQuantity <= 0) {
            sendStatus(1);
        }
    }

    /**
     * Sends the status code with an empty bundle; the code alone carries the outcome.
     */
    private void sendStatus(int status) {
        if (receiver != null) {
            receiver.send(status, Bundle.EMPTY);
        }
    }

}
