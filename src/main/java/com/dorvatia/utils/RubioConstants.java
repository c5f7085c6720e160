package com.dorvatia.utils;

import android.os.Environment;

/**
 * Server addresses and the folders where the app keeps its files.
 */
public class RubioConstants {

    /**
     * API host. The system property rubio.server points it, and the media host below, at another
     * server.
     */
    public static final String SERVER_URL = System.getProperty("rubio.server", "https://backend.example");

    /**
     * Media files are this prefix plus the file name, for example MEDIA_URL + notebook.getImage().
     */
    public static final String MEDIA_URL = System.getProperty("rubio.server") != null
            ? System.getProperty("rubio.server") + "/media/view/"
            : "http://app.workbooks.example/media/view/";

    /**
     * Root folder of the app's files. It ends with "/", because callers join file names straight
     * to it (for example RUBIO_STORAGE_DIR + id + ".zip"). Logout deletes it with all it holds.
     */
    public static final String RUBIO_STORAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/rubio/";

    /**
     * Unzipped notebooks: each zip holds a folder named after the notebook id, so notebook 42 is
     * read from RUBIO_UNZIP_DIR/42/0.json and its images and sounds sit beside it.
     */
    public static final String RUBIO_UNZIP_DIR = RUBIO_STORAGE_DIR + "notebooks";

    /**
     * profile.json and the avatar part images, copied from the assets.
     */
    public static final String RUBIO_AVATAR_OPTIONS_DIR = RUBIO_STORAGE_DIR + "avatar";

    /**
     * The drawings each profile makes over the draw exercises.
     */
    public static final String RUBIO_DRAWINGS_DIR = RUBIO_STORAGE_DIR + "drawings";

    /**
     * Folder inside the APK assets that holds profile.json and the avatar part images.
     */
    public static final String AVATAR_ASSETS_DIR = "avatar";

    /**
     * Looping background music, in the APK assets.
     */
    public static final String MUSIC_ASSET = "music.mp3";

    /**
     * Name of the SharedPreferences file, shared with the GCM token ("token").
     */
    public static final String SHARED_PREFERENCES = "sharedPrefRubio";
}
