// Stand-in for the Facebook SDK's start-up: remembers the application context, sends nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context;
    }
}
