/*
 * Exercises login and logout under Robolectric. A shop opened while logged out finishes and sends
 * the user to the login screen. A successful login returns to the shop once the login's sync has
 * run and its notebook-download question has been declined. logInAsAna chains openLoginFromShop,
 * type, that sync and declineNotebookDownload, and the logout tests build the shop from the intent
 * it returns. askToLogOut taps the action bar's unlogin icon and hands back the confirmation
 * dialog, whose accept or cancel button each test then presses.
 */
package com.dorvatia.users;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dorvatia.AppTestSupport;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.dialogs.QuestionDialogFragment;
import com.dorvatia.shop.ShopActivity;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // The backend is prepared before Home is built, so the services Home starts can reach it.
        AppTestSupport.backend();
        // The app's start: Home starts the token service and its sync, run as the system would.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Started services are only recorded under Robolectric; running them here gives the login
        // the stored token it checks before sending a request.
        AppTestSupport.runStartedServices();
    }

    /** The shop sends a logged-out user to the login screen, which carries "lastView". */
    private LoginActivity openLoginFromShop() {
        // Only create() is run: that is enough for a logged-out shop to finish and record the
        // intent for the login screen.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).create().get();
        assertTrue(shop.isFinishing());
        Intent login = shadowOf(shop).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login is built from the shop's own intent, so it knows which screen to open after
        // logging in.
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    private static void type(LoginActivity login, String mail, String pass) {
        ((EditText) login.findViewById(R.id.login_mail)).setText(mail);
        ((EditText) login.findViewById(R.id.login_pass)).setText(pass);
        login.findViewById(R.id.login_access_button).performClick();
        // Drains the main looper so local validation, and its toast, is done before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Off Wi-Fi (Robolectric's network is mobile) the login's sync asks before downloading notebooks: the user says no. */
    static void declineNotebookDownload(Activity activity) throws Exception {
        // Polls because the question appears only once the sync reaches it. Pending transactions
        // are executed on each poll so a newly committed dialog can be found by tag, and the
        // instanceof check waits for the question rather than any other "diag" fragment.
        AppTestSupport.await(() -> {
            activity.getFragmentManager().executePendingTransactions();
            return activity.getFragmentManager().findFragmentByTag("diag") instanceof QuestionDialogFragment;
        });
        // Cancel is the "no" answer; idling afterwards lets the click's follow-up run before the
        // caller's next await.
        activity.getFragmentManager().findFragmentByTag("diag").getView().findViewById(R.id.info_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs Ana in from the shop, up to the screen the login opens next. */
    private Intent logInAsAna() throws Exception {
        final LoginActivity login = openLoginFromShop();
        type(login, "ana@example.com", "ana12345");
        // The login answers asynchronously; once the logged-in flag is set, the sync it queued is
        // run by hand on the next line.
        AppTestSupport.await(() -> RubioUtils.isLoggedIn());
        // HomeSync fetches my collections and profiles, then the screen the shop asked for opens.
        AppTestSupport.runStartedServices();
        declineNotebookDownload(login);
        // The login finishes only after the download question is answered; its last started intent
        // is the screen it opens next.
        AppTestSupport.await(() -> login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void logsInFromTheShopAndGoesBackToIt() throws Exception {
        Intent next = logInAsAna();
        // Started from the shop, the login returns to the shop.
        assertEquals(ShopActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The shop, logged in, with its modal bar's unlogin icon tapped: the confirmation shown. */
    private QuestionDialogFragment askToLogOut(ShopActivity shop) {
        View unlogin = shop.getActionBar().getCustomView().findViewById(R.id.actionbar_unlogin);
        // The unlogin icon in the action bar's custom view must be visible in a logged-in shop
        // before it is tapped.
        assertEquals(View.VISIBLE, unlogin.getVisibility());
        unlogin.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap commits the question dialog; executing pending transactions makes it findable
        // under "diag" right away.
        shop.getFragmentManager().executePendingTransactions();
        return (QuestionDialogFragment) shop.getFragmentManager().findFragmentByTag("diag");
    }

    @Test
    public void logsOutFromTheShopAfterConfirming() throws Exception {
        final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, logInAsAna()).setup().get();
        // The login's sync stored the user's notebooks.
        assertTrue(shop.getHelper().getNotebookDao().countOf() > 0);
        assertTrue(shop.getHelper().getCollectionDao().countOf() > 0);
        // The storage directory exists after login and is expected to be gone after logout.
        File storage = new File(RubioConstants.RUBIO_STORAGE_DIR);
        assertTrue(storage.isDirectory());

        // Accepting logs out asynchronously; the test waits for the shop to finish, then checks
        // that the login flag, notebooks, collections and storage are cleared and that Home was
        // started.
        askToLogOut(shop).getView().findViewById(R.id.info_accept_button).performClick();
        AppTestSupport.await(() -> shop.isFinishing());
        assertFalse(RubioUtils.isLoggedIn());
        assertEquals(0, shop.getHelper().getNotebookDao().countOf());
        assertEquals(0, shop.getHelper().getCollectionDao().countOf());
        assertFalse(storage.exists());
        Intent home = shadowOf(shop).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void theLogoutQuestionStillAnswersAfterTheScreenIsRecreated() throws Exception {
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class, logInAsAna()).setup();
        askToLogOut(controller.get());
        // recreate() destroys and rebuilds the shop while the question is showing, as a
        // configuration change would. The restored dialog must still show the logout text, and its
        // accept button must still log out.
        ShopActivity shop = controller.recreate().get();
        // Lets the rebuilt screen restore its fragments before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        QuestionDialogFragment question = (QuestionDialogFragment) shop.getFragmentManager().findFragmentByTag("diag");
        assertEquals(shop.getString(R.string.unlogin_text),
                ((android.widget.TextView) question.getView().findViewById(R.id.info_text)).getText().toString());
        question.getView().findViewById(R.id.info_accept_button).performClick();
        AppTestSupport.await(() -> !RubioUtils.isLoggedIn());
    }

    @Test
    public void cancellingTheLogoutChangesNothing() throws Exception {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, logInAsAna()).setup().get();
        // Cancelling must leave the login, the storage directory and the shop as they were, with
        // no screen started.
        askToLogOut(shop).getView().findViewById(R.id.info_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RubioUtils.isLoggedIn());
        assertTrue(new File(RubioConstants.RUBIO_STORAGE_DIR).isDirectory());
        assertFalse(shop.isFinishing());
        assertNull(shadowOf(shop).getNextStartedActivity());
    }

    @Test
    public void refusesBadInputAndShowsTheServersMessage() throws Exception {
        LoginActivity login = openLoginFromShop();

        // An empty password is refused locally with the required-fields toast.
        type(login, "ana@example.com", "");
        assertEquals(login.getString(R.string.all_fields_are_required), ShadowToast.getTextOfLatestToast());

        // A mail without a full domain is refused as not valid before any request.
        type(login, "ana@example", "ana12345");
        assertEquals(login.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());

        // Resetting toasts lets the await below see only the server's reply.
        ShadowToast.reset();
        type(login, "ana@example.com", "wrong-pass");
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The wrong password is refused by the server, and its message is shown as it is.
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        // The access button is enabled again after a refusal, so the user can retry.
        assertTrue(login.findViewById(R.id.login_access_button).isEnabled());

        // Without a GCM token no request is sent.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefRubio", Context.MODE_PRIVATE)
                .edit().remove("token").commit();
        // With the stored token removed, even the correct password is stopped with the token
        // message, and the user is neither logged in nor sent on.
        type(login, "ana@example.com", "ana12345");
        assertEquals("Token is empty, please reopen the App", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login_access_button).isEnabled());
        assertFalse(RubioUtils.isLoggedIn());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
