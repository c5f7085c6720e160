/*
 * Feeds push messages to RubioNotificationService and follows the tap intent of the notification
 * it posts, once with the app in the background and once with Home visible. The push helper
 * delivers a bundle with a "message" key, checks that exactly one notification with id 1000 shows
 * that text, and returns its tap intent. assertMessageShown checks that the "diag"
 * InfoDialogFragment shows the message under the warn title. In the background the tap is an
 * activity intent that opens Home; while Home is visible it is a broadcast that Home's receiver
 * handles.
 */
package com.dorvatia.service.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.dialogs.InfoDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RubioNotificationServiceTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
    }

    /** A push message delivered to the app's listener: the tap intent of the notification it posts. */
    private static PendingIntent push(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        // A new service instance is built for each push, and "message" is the only key in the data
        // it receives.
        Robolectric.buildService(RubioNotificationService.class).create().get().onMessageReceived("sender", data);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification even after a second push, because both use id 1000 and the
        // second replaces the first.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(1000);
        assertEquals(message, shadowOf(notification).getContentText().toString());
        return notification.contentIntent;
    }

    private static void assertMessageShown(Activity activity, String message) {
        // Posted main-thread work and pending fragment transactions run before the lookup by tag,
        // or the dialog may not be attached yet.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().executePendingTransactions();
        InfoDialogFragment dialog = (InfoDialogFragment) activity.getFragmentManager().findFragmentByTag("diag");
        assertEquals(message, ((TextView) dialog.getView().findViewById(R.id.info_text)).getText().toString());
        assertEquals(activity.getString(R.string.warn), ((TextView) dialog.getView().findViewById(R.id.info_title)).getText().toString());
    }

    @Test
    public void tapOpensHomeWithTheMessage() throws Exception {
        // The app in the background (a screen of an earlier test may have left the flag set).
        RubioApplication.isAppVisible = false;
        // A second message's tap carries its own text, not the first one's.
        push("Old message");
        PendingIntent tap = push("New notebooks in the shop");
        assertTrue(shadowOf(tap).isActivityIntent());
        // Robolectric records the started activity instead of launching it, so the test builds
        // Home from the recorded intent.
        tap.send();
        Intent toHome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        // Home is built from the tap intent itself, so any message it shows has to come from that
        // intent's contents.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        assertMessageShown(home, "New notebooks in the shop");
    }

    @Test
    public void whileTheAppIsVisibleTheTapShowsTheMessageOnTheScreen() throws Exception {
        // Home is set up before the push, so it is visible and its receiver is registered when the
        // message arrives.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PendingIntent tap = push("Happy holidays");
        assertTrue(shadowOf(tap).isBroadcastIntent());
        // Android hands a receiver the context that registered it (here Home); Robolectric would
        // hand it the sender's, so the broadcast is delivered as Android does.
        Intent broadcast = shadowOf(tap).getSavedIntent();
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast);
        // Exactly one registered receiver has to match the tap's broadcast.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(home, broadcast);
        assertMessageShown(home, "Happy holidays");
    }
}
