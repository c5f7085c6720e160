/*
 * Turns each incoming push message into a status bar notification whose tap action depends on
 * whether the app is in front. When RubioApplication.isAppVisible is true, tapping sends the
 * notificationService broadcast that RubioNotificationBroadcastReceiver turns into a dialog.
 * Otherwise tapping starts HomeActivity with the message as an extra.
 */
package com.dorvatia.service.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;

public class RubioNotificationService extends GcmListenerService {

    /**
     * Every notification uses this one id, so a new message replaces the one still showing instead
     * of stacking.
     */
    private static final int NOTIFICATION_ID = 1000;

    public RubioNotificationService() {
        super();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        String message = data.getString("message");
        Log.d("Rubio", "From: " + from);
        Log.d("Rubio", "Message: " + message);
        Notification notification = createNotification(getApplicationContext(), message);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Cancelling first removes the old notification outright before the new one is posted
        // under the same id.
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private Notification createNotification(Context context, String message){

        String mText = message;

        PendingIntent pendingIntent;
        // Visibility is checked when the notification is built, not when it is tapped, so the
        // chosen path reflects the app state at arrival time.
        if(RubioApplication.isAppVisible){
            Intent intent = new Intent("notificationService");
            intent.putExtra("notificationMessage", mText);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per path and
            // replaces its extras, so a tap delivers the latest message.
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

        } else {

            Intent notificationIntent = new Intent(context, HomeActivity.class);
            // NEW_TASK with CLEAR_TASK starts HomeActivity in a fresh task, dropping activities
            // left in the old one.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.putExtra("notificationMessage", mText);
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentText(mText);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        mBuilder.setSmallIcon((R.mipmap.ic_stat_icono_androdid_notificaciones));
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        mBuilder.setColor(context.getResources().getColor(R.color.green_text));
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();
    }
}
