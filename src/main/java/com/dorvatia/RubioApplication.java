/*
 * Process-wide setup and shared state. onCreate starts Crashlytics, stores the application context
 * in a static field, initializes the Facebook SDK, builds a Google Analytics tracker and
 * configures the Universal Image Loader singleton. Other classes read the static context, the
 * tracker and the isAppVisible flag directly, so getContext, createDatabaseHelper and
 * setAnalyticsScreenVisit depend on onCreate having run.
 */
package com.dorvatia;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.utils.CustomImageDownloader;

import io.fabric.sdk.android.Fabric;

public class RubioApplication extends Application {

    private static Context context;

    public static GoogleAnalytics analytics;
    public static Tracker analyticsTracker;
    // Set to true when an activity starts and to false when it pauses.
    public static boolean isAppVisible;

    @Override
    public void onCreate(){
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Must come before createUILOptions, which reads getContext() to build the image loader
        // configuration.
        RubioApplication.context = this;
        // Used to take the facebook log.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        createAnalytics();
        createUILOptions();
    }

    public static Context getContext(){
        return context;
    }

    /**
     * Each call constructs a new helper, unlike BaseActivity.getHelper, which shares one through
     * OpenHelperManager.
     */
    public static DataBaseHelper createDatabaseHelper(){
        return new DataBaseHelper(getContext());
    }

    // Creates the object used in all the application used to take analytics stats.
    private void createAnalytics(){
        analytics = GoogleAnalytics.getInstance(this);
        // Locally stored hits are dispatched every 1800 seconds, that is every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        analyticsTracker = analytics.newTracker("UA-00000000-0");
        analyticsTracker.enableExceptionReporting(true);
        analyticsTracker.enableAdvertisingIdCollection(true);
        analyticsTracker.enableAutoActivityTracking(true);
    }

    // Records a visit to a specific screen.
    public static void setAnalyticsScreenVisit(String screenName){
        Log.i("Rubio", "Screen visit: " + screenName);
        // The screen name stays set on the tracker, so later hits from it also carry this name
        // until another visit is recorded.
        analyticsTracker.setScreenName(screenName);
        analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private void createUILOptions(){
        // The screen size caps the dimensions of bitmaps kept in the memory cache.
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;

        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha. Power-of-two sampling
        // decodes large images at 1/2, 1/4 and so on of their size.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // The disk cache holds 20 * 1024 * 1024 = 20,971,520 bytes. Images are scaled to at most
        // 480 by 320 before being written to it, and five loader threads run at maximum priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(RubioApplication.getContext())
                .memoryCacheExtraOptions(w, h).threadPriority(Thread.MAX_PRIORITY).diskCacheSize(20 * 1024 * 1024)
                .diskCacheExtraOptions(480, 320, null).threadPoolSize(5).defaultDisplayImageOptions(options)
                .imageDownloader(new CustomImageDownloader(RubioApplication.getContext())).build();

        // The singleton is initialized here, before any activity loads images through
        // ImageLoader.getInstance().
        ImageLoader.getInstance().init(config);
    }

}
