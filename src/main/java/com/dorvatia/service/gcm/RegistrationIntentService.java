/*
 * Fetches a push registration token on the IntentService worker thread, saves it in shared
 * preferences under the token key and reports the outcome to the ResultReceiver passed in the
 * starting intent. Callers put that receiver under RECEIVER. They get STATUS_OK with the token in
 * the bundle, or STATUS_FAIL with an empty bundle when any step throws.
 */
package com.dorvatia.service.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.dorvatia.RubioApplication;

public class RegistrationIntentService extends IntentService {


    public static final int STATUS_OK = 1;
    public static final int STATUS_FAIL = -1;
    public static final String RECEIVER = "receiver";
    public static final String TOKEN = "token";

    public RegistrationIntentService() {
        super("Rubio");
    }
    ResultReceiver receiver;
    @Override
    protected void onHandleIntent(Intent intent) {
        receiver = intent.getParcelableExtra(RECEIVER);
        try {
            // The lock is an interned string literal, so any code in the process that synchronizes
            // on the same literal waits on this token fetch too.
            synchronized ("Rubio") {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i("Rubio", "GCM Registration Token received");
                SharedPreferences pref = RubioApplication.getContext().getSharedPreferences("sharedPrefRubio", Context.MODE_PRIVATE);
                // The old token is read before the new one is written, so the comparison below
                // sees the previous value.
                String prevToken = pref.getString(TOKEN, null);
                pref.edit().putString(TOKEN, token).apply();
                if (prevToken != null && !prevToken.equals(token)) {

                }
                Log.i("Rubio", "TOKEN stored");
                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(TOKEN, token);
                    receiver.send(STATUS_OK, bundle);
                }
            }
        } catch (Exception e) {
            Log.d("Rubio", "Failed to complete token refresh", e);
            if (receiver != null) {
                receiver.send(STATUS_FAIL, Bundle.EMPTY);
            }

        }
    }
}
