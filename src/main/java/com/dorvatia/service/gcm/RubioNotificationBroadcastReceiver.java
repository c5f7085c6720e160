/*
 * Shows the text of a push message as an info dialog over the current activity.
 * RubioNotificationService sends this broadcast, with the text under notificationMessage, when the
 * app is visible. A null message shows nothing.
 */
package com.dorvatia.service.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvatia.R;
import com.dorvatia.dialogs.InfoDialogFragment;

public class RubioNotificationBroadcastReceiver extends BroadcastReceiver{


    public RubioNotificationBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("notificationMessage");
        Log.i("Rubio", "Got message: "+msg);

        if(msg != null){
            InfoDialogFragment fagment = InfoDialogFragment.newInstance();
            fagment.setInfo(context.getString(R.string.warn), msg);
            // The context is cast to Activity, so this receiver only works when registered from an
            // activity.
            fagment.show(((Activity) context).getFragmentManager(), "diag");
        }
    }
}
