/*
 * Exercises the password-recovery dialog reached from the login screen. openAndSend opens it
 * through the forgotten-password link, fills the mail field and presses send. shown idles, flushes
 * fragment transactions and returns whatever fragment carries the "Diag" tag. A known mail swaps
 * in an info dialog ending with the address; an empty mail gives a required-fields toast and an
 * unknown one the server's message, and both leave the request dialog showing.
 */
package com.dorvatia.dialogs;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;
import com.dorvatia.R;
import com.dorvatia.users.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordDialogFragmentTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Fragment shown() {
        // Idling and flushing come first so a dialog opened or replaced by the last click is
        // attached; the tag here is "Diag", unlike the "diag" used by the game screens.
        shadowOf(Looper.getMainLooper()).idle();
        login.getFragmentManager().executePendingTransactions();
        return login.getFragmentManager().findFragmentByTag("Diag");
    }

    /** "Forgotten password" on the login screen opens the request dialog. */
    private View openAndSend(String mail) {
        login.findViewById(R.id.login_forgotten_pass).performClick();
        View dialog = shown().getView();
        ((EditText) dialog.findViewById(R.id.recover_pass_email)).setText(mail);
        dialog.findViewById(R.id.recover_pass_send).performClick();
        return dialog;
    }

    @Test
    public void sendsTheRequestAndNamesTheMail() throws Exception {
        openAndSend("ana@example.com");
        // The reply arrives asynchronously, so the test polls until the tag holds the info dialog.
        AppTestSupport.await(() -> shown() instanceof RecoverPasswordInfoDialogFragment);
        TextView text = (TextView) shown().getView().findViewById(R.id.recover_pass_text);
        assertTrue(text.getText().toString().endsWith(" ana@example.com"));
    }

    @Test
    public void anEmptyOrUnknownMailKeepsTheDialog() throws Exception {
        openAndSend("");
        // The empty field is rejected without waiting, so the toast is read at once.
        assertEquals(login.getString(R.string.all_fields_are_required), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The same request dialog is still open and is reused for the second attempt.
        View dialog = shown().getView();
        ((EditText) dialog.findViewById(R.id.recover_pass_email)).setText("nobody@example.com");
        dialog.findViewById(R.id.recover_pass_send).performClick();
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There is no account with this e-mail", ShadowToast.getTextOfLatestToast());
        // After the server refuses the mail, the request dialog is still there and still showing.
        assertTrue(shown() instanceof RecoverPasswordDialogFragment);
        assertTrue(((RecoverPasswordDialogFragment) shown()).getDialog().isShowing());
    }
}
