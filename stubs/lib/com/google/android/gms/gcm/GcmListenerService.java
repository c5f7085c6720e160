// Stand-in for Google Play services' GCM listener: a service whose onMessageReceived the app overrides.
// Push delivery itself (Google's servers) is not rebuilt: a host calls onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
