// Stand-in for Fabric's crash-reporting start-up (not served by Maven Central): keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Object[] kits;

    public static void with(Context context, Object... kits) {
        Fabric.kits = kits;
    }
}
