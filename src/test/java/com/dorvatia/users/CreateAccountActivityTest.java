/*
 * Drives the account-creation screen under Robolectric, from the login screen's button to the
 * shop, and checks the stored user, the login state and the toasts shown for refused input. Before
 * each test, setUp prepares the backend and runs Home once, then runs the services Home started.
 * openFromLogin returns the creation screen ready for input. fill types the three fields, taps
 * create and drains the main looper, so validation toasts can be asserted at once. Work that ends
 * later, such as the server's reply or the login's sync, is waited for with AppTestSupport.await.
 */
package com.dorvatia.users;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dorvatia.AppTestSupport;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.dialogs.NotebookLegalNotesDialogFragment;
import com.dorvatia.shop.ShopActivity;
import com.dorvatia.utils.RubioLoadingDialog;
import com.dorvatia.utils.RubioUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so the services Home starts below already find the
        // backend in place.
        AppTestSupport.backend();
        // The app's start: Home starts the token service and its sync, run as the system would.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Robolectric only records services started with startService; this runs the ones Home
        // queued, which provide the token later requests need.
        AppTestSupport.runStartedServices();
    }

    /** The login screen's "create account" button, then the family section opened by its title. */
    private CreateAccountActivity openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_create_account_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // The login screen only has to prove that its button targets this screen; the recorded
        // intent is then reused, so the screen starts as it would from that click.
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, next).setup().get();
        create.findViewById(R.id.create_normal_account_title).performClick();
        return create;
    }

    private static void fill(Activity create, String name, String mail, String pass) {
        ((EditText) create.findViewById(R.id.create_normal_account_name)).setText(name);
        ((EditText) create.findViewById(R.id.create_normal_account_mail)).setText(mail);
        ((EditText) create.findViewById(R.id.create_normal_account_pass)).setText(pass);
        // Idling the main looper runs what the click posted, so a validation toast is already
        // shown when fill returns; server replies still need an await.
        create.findViewById(R.id.create_normal_account_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsTheAccountAndLogsInToTheShop() throws Exception {
        final CreateAccountActivity create = openFromLogin();

        create.findViewById(R.id.create_account_legal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Executing pending transactions makes the dialog fragment's commit take effect now, so
        // the lookup by tag finds it.
        create.getFragmentManager().executePendingTransactions();
        // The dialog is found under the tag "diag", the same tag declineNotebookDownload later
        // checks for its question dialog.
        NotebookLegalNotesDialogFragment legal = (NotebookLegalNotesDialogFragment) create.getFragmentManager().findFragmentByTag("diag");
        assertTrue(legal.getDialog().isShowing());
        legal.getView().findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        fill(create, "Bruno", "bruno@example.com", "bruno123");
        // Creation finishes asynchronously: the await polls until exactly one user row exists,
        // then the query checks that this row carries the typed mail.
        AppTestSupport.await(() -> create.getHelper().getUserDao().countOf() == 1);
        assertEquals(1, create.getHelper().getUserDao().queryForEq("mail", "bruno@example.com").size());
        // The profile sync starts at once, while the automatic login is on its way.
        AppTestSupport.runStartedServices();

        // The login's HomeSync runs and the new user lands in the shop.
        AppTestSupport.await(() -> RubioUtils.isLoggedIn());
        // Runs the sync that the automatic login started; that sync leads to the notebook-download
        // question answered next.
        AppTestSupport.runStartedServices();
        LoginActivityTest.declineNotebookDownload(create);
        // The screen finishes only after the download question is declined and the sync ends; its
        // last started intent is then the shop.
        AppTestSupport.await(() -> create.isFinishing());
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), next.getComponent().getClassName());
        // The profile sync's reply closed the screen's loading dialog.
        assertNull(((CreateAccountActivity.CreateAccountFragment) create.getFragmentManager().findFragmentByTag("fragment")).dialog);
    }

    @Test
    public void refusesBadInputAndAMailAlreadyUsed() throws Exception {
        CreateAccountActivity create = openFromLogin();

        // An empty mail is refused with the required-fields toast, checked right after fill
        // because validation answers within the click.
        fill(create, "Ana", "", "ana12345");
        assertEquals(create.getString(R.string.all_fields_are_required), ShadowToast.getTextOfLatestToast());

        fill(create, "Ana", "ana@example", "ana12345");
        assertEquals(create.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());

        // Clearing the last toast lets the await below tell the server's reply apart from the
        // earlier validation toast.
        ShadowToast.reset();
        // The mail is valid but already registered on the test backend, so the refusal comes from
        // the server and its own text is shown.
        fill(create, "Ana", "ana@example.com", "other123");
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This e-mail is already registered", ShadowToast.getTextOfLatestToast());
        // Nothing is left behind: no loading dialog, no login, no stored user and no screen
        // started.
        assertNull(RubioLoadingDialog.get());
        assertFalse(RubioUtils.isLoggedIn());
        assertEquals(0, create.getHelper().getUserDao().countOf());
        assertNull(shadowOf(create).getNextStartedActivity());
    }
}
