package com.dorvatia.utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.dialogs.LevelCompletedDialogFragment;
import com.dorvatia.dialogs.NotebookCompletedDialogFragment;
import com.dorvatia.entity.Draw;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.Problem;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.entity.dto.AvatarSubItem;
import com.dorvatia.entity.dto.LoggedData;
import com.dorvatia.events.ClickHandler;
import com.dorvatia.service.Jackson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * App-wide helpers: session, language, current profile and page, stats, files, sounds and
 * messages. Persisted state lives in the "sharedPrefRubio" preferences.
 */
public class RubioUtils {

    private static final String TAG = "Rubio";

    private static final String PREF_ID_USER = "idUser";
    private static final String PREF_ACCESS_KEY = "accessKey";
    private static final String PREF_LANGUAGE = "language";
    private static final String PREF_SOUNDS = "soundsEnabled";
    private static final String PREF_MUSIC = "musicEnabled";
    private static final String PREF_WALKTHROUGHT = "walkthroughtVisited";
    private static final String PREF_OLD_NOTEBOOKS_NEVER = "oldNotebookRetrieveNever";
    private static final String PREF_OLD_NOTEBOOKS_LATER = "oldNotebookRetrieveLater";
    private static final String PREF_CURRENT_PROFILE = "currentProfileId";

    /**
     * Languages with their own texts; HomeActivity knows "es" and "ca" and shows English for
     * anything else. "es" is also Jackson's default language.
     */
    private static final List<String> LANGUAGES = Arrays.asList("es", "ca", "en");
    private static final String DEFAULT_LANGUAGE = "es";

    /**
     * Index of the open page within the notebook's pages ordered by pos.
     */
    public static int currentNumPage = 0;

    private static Page currentPage;

    private static Profile currentProfile;

    private static MediaPlayer musicPlayer;

    // -------------------------------------------------------------------------
    // Session, REST auth, language
    // -------------------------------------------------------------------------

    private static SharedPreferences getPreferences() {
        return RubioApplication.getContext().getSharedPreferences(RubioConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn() {
        return getLoginData() != null;
    }

    /**
     * The stored session, or null when nobody is logged in.
     */
    public static LoggedData getLoginData() {
        SharedPreferences prefs = getPreferences();
        if (!prefs.contains(PREF_ID_USER)) {
            return null;
        }
        LoggedData data = new LoggedData();
        data.setIdUser(prefs.getLong(PREF_ID_USER, 0));
        data.setAccessKey(prefs.getString(PREF_ACCESS_KEY, null));
        return data;
    }

    public static void login(LoggedData data) {
        if (data == null || data.getIdUser() == null) {
            return;
        }
        getPreferences().edit()
                .putLong(PREF_ID_USER, data.getIdUser())
                .putString(PREF_ACCESS_KEY, data.getAccessKey())
                .apply();
    }

    /**
     * Forgets the session. The current profile goes too, because logout wipes the profiles table.
     * Language, sound, music, walkthrough and the GCM token stay.
     */
    public static void unLogin() {
        getPreferences().edit()
                .remove(PREF_ID_USER)
                .remove(PREF_ACCESS_KEY)
                .apply();
        clearCurrentProfile();
    }

    /**
     * Query parameters that authenticate a REST call: user_id and access_key of the session. Empty
     * when logged out.
     */
    public static Map<String, String> getSecurityQueryString() {
        Map<String, String> query = new HashMap<String, String>();
        LoggedData data = getLoginData();
        if (data != null) {
            query.put("user_id", String.valueOf(data.getIdUser()));
            query.put("access_key", data.getAccessKey() != null ? data.getAccessKey() : "");
        }
        return query;
    }

    /**
     * The chosen language code. Until one is chosen, the device language when the app has it,
     * else "es". Never null.
     */
    public static String getSelectedLanguage() {
        String lang = null;
        if (RubioApplication.getContext() != null) {
            lang = getPreferences().getString(PREF_LANGUAGE, null);
        }
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
            if (!LANGUAGES.contains(lang)) {
                lang = DEFAULT_LANGUAGE;
            }
        }
        return lang;
    }

    public static void setSelectedLanguage(String lang) {
        getPreferences().edit().putString(PREF_LANGUAGE, lang).apply();
    }

    /**
     * Applies the selected language to the context's resources, and to the application's, which
     * background code uses for its texts.
     */
    public static void changeAppLanguage(Context context) {
        Locale locale = new Locale(getSelectedLanguage());
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        Context appContext = RubioApplication.getContext();
        if (appContext != null && appContext.getResources() != context.getResources()) {
            updateLocale(appContext.getResources(), locale);
        }
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // -------------------------------------------------------------------------
    // Connectivity, dialogs, messages, validation
    // -------------------------------------------------------------------------

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RubioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isInternetEnabled() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiEnabled() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Creates the loading dialog and shows it on the activity. It is the one RubioLoadingDialog.get()
     * returns until it is dismissed.
     */
    public static RubioLoadingDialog createDialog(Context context) {
        RubioLoadingDialog dialog = new RubioLoadingDialog(context);
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Shows the text as a toast; an empty text shows the generic error. Works with the application
     * context and from any thread.
     */
    public static void showErrorMessage(Context context, String message) {
        Context c = context != null ? context : RubioApplication.getContext();
        if (message == null || message.isEmpty()) {
            message = c.getString(R.string.an_error_has_been_occurred);
        }
        showToast(c, message);
    }

    public static void showMessage(String message) {
        if (message != null) {
            showToast(RubioApplication.getContext(), message);
        }
    }

    private static void showToast(final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // -------------------------------------------------------------------------
    // Current profile and page, content state
    // -------------------------------------------------------------------------

    /**
     * The profile in use, or null. Its id is also kept in the preferences, so it is read back from
     * the database if the process was restarted.
     */
    public static Profile getCurrentProfile() {
        if (currentProfile == null) {
            SharedPreferences prefs = getPreferences();
            if (prefs.contains(PREF_CURRENT_PROFILE)) {
                DataBaseHelper helper = OpenHelperManager.getHelper(RubioApplication.getContext(), DataBaseHelper.class);
                try {
                    currentProfile = helper.getProfileDao().queryForId(prefs.getLong(PREF_CURRENT_PROFILE, 0));
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
        return currentProfile;
    }

    public static void saveCurrentProfile(Profile profile) {
        currentProfile = profile;
        if (profile == null || profile.getId() == null) {
            getPreferences().edit().remove(PREF_CURRENT_PROFILE).apply();
        } else {
            getPreferences().edit().putLong(PREF_CURRENT_PROFILE, profile.getId()).apply();
        }
    }

    public static void clearCurrentProfile() {
        saveCurrentProfile(null);
    }

    /**
     * The page on screen; canViewSecrets checks it. null clears it.
     */
    public static void setCurrentPage(Page page) {
        currentPage = page;
    }

    /**
     * Secret problems of the current page open once every other element of that page has a
     * correct result (state 1) for the profile.
     */
    public static boolean canViewSecrets(Profile profile, DataBaseHelper helper) {
        if (profile == null || profile.getId() == null || helper == null || currentPage == null) {
            return false;
        }
        try {
            QueryBuilder<PageContent, Long> contentQuery = helper.getPageContentDao().queryBuilder();
            contentQuery.selectColumns("_id", "secret");
            contentQuery.where().eq("page_id", new SelectArg(currentPage.getId()));

            // Result ids are "profileId-contentId", as the exercise screens store them.
            List<SelectArg> resultIds = new ArrayList<SelectArg>();
            for (PageContent content : contentQuery.query()) {
                if (content.getSecret() == null || !content.getSecret()) {
                    resultIds.add(new SelectArg(profile.getId() + "-" + content.getId()));
                }
            }
            if (resultIds.isEmpty()) {
                return true;
            }

            QueryBuilder<ProfileResult, String> resultQuery = helper.getProfileResultDao().queryBuilder();
            resultQuery.where().in("_id", resultIds).and().eq("state", new SelectArg(ProfileResult.CORRECT));
            return resultQuery.countOf() >= resultIds.size();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds ok (1, or 0 for an element already solved) to the profile's stat of the page, whose
     * total is the page's element count, and refreshes the profile's stat of the whole notebook.
     * first is the page stat, never null and with a total above 0; second is true when the whole
     * notebook is done.
     */
    public static Pair<Stat, Boolean> addOperationOkToStats(Profile profile, Page page, int ok) {
        Stat stat = null;
        boolean notebookCompleted = false;

        if (profile != null && profile.getId() != null && page != null && page.getId() != null) {
            DataBaseHelper helper = OpenHelperManager.getHelper(RubioApplication.getContext(), DataBaseHelper.class);
            try {
                Dao<Stat, Long> statDao = helper.getStatDao();
                QueryBuilder<Stat, Long> statQuery = statDao.queryBuilder();
                statQuery.where().eq("page_id", new SelectArg(page.getId()))
                        .and().eq("profile_id", new SelectArg(profile.getId()));
                Stat pageStat = statQuery.queryForFirst();
                if (pageStat == null) {
                    pageStat = new Stat();
                    pageStat.setPage(page);
                    pageStat.setProfile(profile);
                }
                int total = countElements(helper, Arrays.asList(page.getId()));
                pageStat.setOperationsTotal(total);
                pageStat.setOperationsOk(Math.min(pageStat.getOperationsOk() + ok, total));
                statDao.createOrUpdate(pageStat);
                stat = pageStat;

                notebookCompleted = updateNotebookStat(helper, profile, page);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }

        if (stat == null || stat.getOperationsTotal() <= 0) {
            // Nothing could be counted: report no progress rather than a finished level.
            stat = new Stat();
            stat.setPage(page);
            stat.setProfile(profile);
            stat.setOperationsOk(0);
            stat.setOperationsTotal(1);
            notebookCompleted = false;
        }
        return new Pair<Stat, Boolean>(stat, notebookCompleted);
    }

    /**
     * The notebook stat (notebook_id, no page) sums the profile's page stats of that notebook
     * against the elements of all its pages; maxPage is the highest page pos with a correct
     * answer. Returns whether every element of the notebook is done.
     */
    private static boolean updateNotebookStat(DataBaseHelper helper, Profile profile, Page page) throws SQLException {
        Notebook notebook = page.getNotebook();
        if (notebook == null || notebook.getId() == null) {
            return false;
        }

        QueryBuilder<Page, Long> pageQuery = helper.getPageDao().queryBuilder();
        pageQuery.selectColumns("_id", "pos");
        pageQuery.where().eq("notebook_id", new SelectArg(notebook.getId()));
        List<Page> pages = pageQuery.query();
        if (pages.isEmpty()) {
            return false;
        }
        List<Long> pageIds = new ArrayList<Long>();
        Map<Long, Integer> posById = new HashMap<Long, Integer>();
        for (Page p : pages) {
            pageIds.add(p.getId());
            posById.put(p.getId(), p.getPos());
        }

        int total = countElements(helper, pageIds);
        int ok = 0;
        int maxPage = page.getPos();
        Dao<Stat, Long> statDao = helper.getStatDao();
        QueryBuilder<Stat, Long> pageStatsQuery = statDao.queryBuilder();
        pageStatsQuery.where().in("page_id", toArgs(pageIds)).and().eq("profile_id", new SelectArg(profile.getId()));
        for (Stat pageStat : pageStatsQuery.query()) {
            ok += pageStat.getOperationsOk();
            if (pageStat.getOperationsOk() > 0 && pageStat.getPage() != null && posById.containsKey(pageStat.getPage().getId())) {
                maxPage = Math.max(maxPage, posById.get(pageStat.getPage().getId()));
            }
        }

        QueryBuilder<Stat, Long> notebookStatQuery = statDao.queryBuilder();
        notebookStatQuery.where().eq("notebook_id", new SelectArg(notebook.getId()))
                .and().eq("profile_id", new SelectArg(profile.getId()));
        Stat notebookStat = notebookStatQuery.queryForFirst();
        if (notebookStat == null) {
            notebookStat = new Stat();
            notebookStat.setNotebook(notebook);
            notebookStat.setProfile(profile);
        }
        notebookStat.setOperationsOk(Math.min(ok, total));
        notebookStat.setOperationsTotal(total);
        notebookStat.setMaxPage(Math.max(notebookStat.getMaxPage(), maxPage));
        statDao.createOrUpdate(notebookStat);

        return total > 0 && ok >= total;
    }

    private static int countElements(DataBaseHelper helper, List<Long> pageIds) throws SQLException {
        QueryBuilder<PageContent, Long> query = helper.getPageContentDao().queryBuilder();
        query.where().in("page_id", toArgs(pageIds));
        return (int) query.countOf();
    }

    private static List<SelectArg> toArgs(List<Long> values) {
        List<SelectArg> args = new ArrayList<SelectArg>();
        for (Long value : values) {
            args.add(new SelectArg(value));
        }
        return args;
    }

    /**
     * Shown once a level is complete: the notebook-completed dialog when the whole notebook is
     * done, else the level-completed dialog, whose accept goes on to the next level.
     */
    public static void showCompletedLevel(Stat stat, boolean notebookCompleted, Page page, final Activity activity) {
        if (activity == null) {
            return;
        }
        if (notebookCompleted && page != null && page.getNotebook() != null) {
            NotebookCompletedDialogFragment dialog = NotebookCompletedDialogFragment.newInstance();
            dialog.setNotebook(page.getNotebook());
            dialog.show(activity.getFragmentManager(), "diag");
        } else {
            LevelCompletedDialogFragment dialog = LevelCompletedDialogFragment.newInstance();
            dialog.page = page;
            dialog.handler = new ClickHandler() {
                @Override
                public void onClick() {
                    goToNextLevel(activity);
                }
            };
            dialog.show(activity.getFragmentManager(), "diag");
        }
    }

    /**
     * The exercise screens sit on the back stack over PageActivity's page list. Popping them
     * makes the page list build again from currentNumPage, which it clamps to the last page.
     */
    private static void goToNextLevel(Activity activity) {
        currentNumPage++;
        FragmentManager fm = activity.getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            activity.onBackPressed();
        }
    }

    // -------------------------------------------------------------------------
    // Files, images, URLs
    // -------------------------------------------------------------------------

    public static String getNotebookImageUrl(Notebook notebook) {
        if (notebook == null || notebook.getImage() == null) {
            return null;
        }
        return RubioConstants.MEDIA_URL + notebook.getImage();
    }

    /**
     * A file of the unzipped notebook: RUBIO_UNZIP_DIR/notebookId/fileName, or null without a
     * file name.
     */
    private static String getNotebookFilePath(Long notebookId, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        return RubioConstants.RUBIO_UNZIP_DIR + "/" + notebookId + "/" + fileName;
    }

    public static String getDrawImageUrl(Draw draw, Long notebookId) {
        String path = draw != null ? getNotebookFilePath(notebookId, draw.getImage()) : null;
        return path != null ? "file://" + path : null;
    }

    public static String getProblemImageUrl(Problem problem, Long notebookId) {
        String path = problem != null ? getNotebookFilePath(notebookId, problem.getImage()) : null;
        return path != null ? "file://" + path : null;
    }

    /**
     * Plain path of the draw's audio in the unzipped notebook, or null if it has none.
     */
    public static String getDrawImageSound(Draw draw, Long notebookId) {
        return draw != null ? getNotebookFilePath(notebookId, draw.getAudio()) : null;
    }

    /**
     * Plain path of the profile's drawing over this draw; the file exists once it has been saved.
     */
    public static String getDrawFreeDrawImageUrl(Long profileId, Draw draw) {
        String name = getDrawFreeDrawImageName(profileId, draw);
        if (name == null) {
            name = "draw_" + profileId + "_null.png";
        }
        return RubioConstants.RUBIO_DRAWINGS_DIR + "/" + name;
    }

    /**
     * One file name per profile and draw, or null without both ids.
     */
    public static String getDrawFreeDrawImageName(Long profileId, Draw draw) {
        if (profileId == null || draw == null || draw.getId() == null) {
            return null;
        }
        return "draw_" + profileId + "_" + draw.getId() + ".png";
    }

    /**
     * Writes the drawing as PNG into the drawings folder, replacing the earlier one.
     */
    public static void saveFreeDrawImage(Bitmap bitmap, String name) {
        if (bitmap == null || name == null) {
            Log.e(TAG, "saveFreeDrawImage: nothing to save");
            return;
        }
        File dir = new File(RubioConstants.RUBIO_DRAWINGS_DIR);
        dir.mkdirs();
        try {
            OutputStream os = new FileOutputStream(new File(dir, name));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the PNG in the public pictures folder and asks the media scanner to add it, so the
     * gallery shows it.
     */
    public static void saveImageToGallery(Bitmap bitmap, String fileName) throws IOException {
        if (bitmap == null || fileName == null) {
            throw new IOException("No image to save");
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Names come from profile and draw names, which may hold characters a file name cannot.
        File file = new File(dir, fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
        OutputStream os = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            os.close();
        }
        MediaScannerConnection.scanFile(RubioApplication.getContext(), new String[]{file.getAbsolutePath()},
                new String[]{"image/png"}, null);
    }

    public static byte[] convertBitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes the image, keeping one pixel in sampleSize each way (4 gives a quarter of the width).
     * Returns null for no data or data that is not an image.
     */
    public static Bitmap convertBytesToBitmap(byte[] bytes, int sampleSize) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Extracts every entry of the zip under targetDir, creating folders as needed.
     */
    public static void unzip(File zipFile, File targetDir) throws IOException {
        targetDir.mkdirs();
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            byte[] buffer = new byte[32 * 1024];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        int read;
                        while ((read = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                    } finally {
                        os.close();
                    }
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }

    public static void deleteCompleteDirectory(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteCompleteDirectory(child);
                }
            }
        }
        file.delete();
    }

    public static void createRubioDirectory() {
        new File(RubioConstants.RUBIO_STORAGE_DIR).mkdirs();
        new File(RubioConstants.RUBIO_UNZIP_DIR).mkdirs();
        new File(RubioConstants.RUBIO_DRAWINGS_DIR).mkdirs();
    }

    /**
     * Puts a .nomedia file in the storage folder, so the media scanner leaves out the notebook
     * images and drawings kept under it.
     */
    public static void evictMediaScan() {
        File dir = new File(RubioConstants.RUBIO_STORAGE_DIR);
        dir.mkdirs();
        File noMedia = new File(dir, ".nomedia");
        try {
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies profile.json and the avatar part images from the assets into
     * RUBIO_AVATAR_OPTIONS_DIR. Files already there are kept, so repeated calls are cheap.
     */
    public static void copyAvatarAssets(Context context) {
        Context c = context != null ? context : RubioApplication.getContext();
        File dir = new File(RubioConstants.RUBIO_AVATAR_OPTIONS_DIR);
        dir.mkdirs();
        try {
            copyAssetFolder(c.getAssets(), RubioConstants.AVATAR_ASSETS_DIR, dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copyAssetFolder(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        if (names == null) {
            return;
        }
        for (String name : names) {
            String child = path + "/" + name;
            String[] grandChildren = assets.list(child);
            if (grandChildren != null && grandChildren.length > 0) {
                File subDir = new File(target, name);
                subDir.mkdirs();
                copyAssetFolder(assets, child, subDir);
            } else {
                File out = new File(target, name);
                if (!out.exists()) {
                    InputStream is = assets.open(child);
                    try {
                        OutputStream os = new FileOutputStream(out);
                        try {
                            byte[] buffer = new byte[8 * 1024];
                            int read;
                            while ((read = is.read(buffer)) != -1) {
                                os.write(buffer, 0, read);
                            }
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                }
            }
        }
    }

    /**
     * JSON array of the chosen avatar parts, as Jackson.getAvatarSubItems reads it back; null on
     * failure.
     */
    public static String convertToJson(List<AvatarSubItem> items) {
        if (items == null) {
            return null;
        }
        try {
            return Jackson.DEFAULT_MAPPER.writeValueAsString(items);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Sound, music, flags, billing, formatting
    // -------------------------------------------------------------------------

    /**
     * Plays a short sound from the APK assets when sounds are on. It returns at once; the player
     * is released when the sound ends.
     */
    public static void playAssetsSound(Context context, String asset) {
        if (asset == null || !areSoundsEnabled()) {
            return;
        }
        Context c = context != null ? context : RubioApplication.getContext();
        try {
            AssetFileDescriptor afd = c.getAssets().openFd(asset);
            try {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                startAndRelease(player);
            } finally {
                afd.close();
            }
        } catch (Exception e) {
            // A sound that cannot play must never stop the exercise.
            Log.e(TAG, "Cannot play " + asset + ": " + e);
        }
    }

    /**
     * Plays a sound file (such as a draw's audio); a name that is no file is taken as an asset
     * sound.
     */
    public static void playSound(Context context, String sound) {
        if (sound == null) {
            return;
        }
        if (!new File(sound).isFile()) {
            playAssetsSound(context, sound);
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(sound);
            startAndRelease(player);
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + sound + ": " + e);
        }
    }

    private static void startAndRelease(MediaPlayer player) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.release();
                return true;
            }
        });
        player.prepareAsync();
    }

    /**
     * Starts the looping background music when music is on; music already playing goes on.
     */
    public static void playMusic() {
        if (!isMusicEnabled()) {
            return;
        }
        if (musicPlayer != null) {
            if (!musicPlayer.isPlaying()) {
                musicPlayer.start();
            }
            return;
        }
        try {
            AssetFileDescriptor afd = RubioApplication.getContext().getAssets().openFd(RubioConstants.MUSIC_ASSET);
            try {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                player.setLooping(true);
                player.prepare();
                player.start();
                musicPlayer = player;
            } finally {
                afd.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot play the music: " + e);
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    public static boolean areSoundsEnabled() {
        return getPreferences().getBoolean(PREF_SOUNDS, true);
    }

    public static void setAppSoundsEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(PREF_SOUNDS, enabled).apply();
    }

    public static boolean isMusicEnabled() {
        return getPreferences().getBoolean(PREF_MUSIC, true);
    }

    public static void setAppMusicEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(PREF_MUSIC, enabled).apply();
    }

    public static boolean hasBeenWalktroughtVisited() {
        return getPreferences().getBoolean(PREF_WALKTHROUGHT, false);
    }

    public static void setWalktroughtVisited() {
        getPreferences().edit().putBoolean(PREF_WALKTHROUGHT, true).apply();
    }

    /**
     * The old-notebook retrieval question is not asked again.
     */
    public static void doNotShowOldNotebookRetrieve() {
        getPreferences().edit()
                .putBoolean(PREF_OLD_NOTEBOOKS_NEVER, true)
                .putBoolean(PREF_OLD_NOTEBOOKS_LATER, false)
                .apply();
    }

    /**
     * The old-notebook retrieval question is to be asked again later, also after a retrieval that
     * failed.
     */
    public static void setOldNotebookRetrieveLater() {
        getPreferences().edit()
                .putBoolean(PREF_OLD_NOTEBOOKS_NEVER, false)
                .putBoolean(PREF_OLD_NOTEBOOKS_LATER, true)
                .apply();
    }

    /**
     * Developer payload of a purchase, "userId:productId", so the purchase data names its buyer.
     * null when there is no product or nobody is logged in.
     */
    public static String getBuySignature(String productId) {
        LoggedData data = getLoginData();
        if (productId == null || data == null) {
            return null;
        }
        return data.getIdUser() + ":" + productId;
    }

    /**
     * value followed by fill repeated count times: ("3$", 1, "#") gives "3$#".
     */
    public static String padRight(String value, int count, String fill) {
        StringBuilder sb = new StringBuilder(value);
        for (int i = 0; i < count; i++) {
            sb.append(fill);
        }
        return sb.toString();
    }
}
