// Stand-in for Fabric's crash-reporting start-up (not served by Maven Central): reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
