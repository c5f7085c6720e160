/*
 * Exchanges promotional codes in a logged-in user's shop. exchange opens the codes dialog from the
 * action bar, types a code, presses exchange, checks the dialog has closed and returns the toast
 * that follows. One test expects the success string and a balance of 50 rubis; the other expects
 * the server's text for a reused and an unknown code.
 */
package com.dorvatia.dialogs;

import android.widget.EditText;

import com.dorvatia.AppTestSupport;
import com.dorvatia.R;
import com.dorvatia.shop.ShopActivity;
import com.dorvatia.shop.ShopActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PromotionalCodeDialogFragmentTest {

    private ShopActivity shop;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.device();
        AppTestSupport.logIn();
        shop = ShopActivityTest.openShopFromHome();
    }

    /** The shop's codes icon, a code typed and exchanged: the message the exchange shows. */
    private String exchange(String code) throws Exception {
        shop.getActionBar().getCustomView().findViewById(R.id.action_bar_second_extra_icon).performClick();
        PromotionalCodeDialogFragment dialog = (PromotionalCodeDialogFragment) ShopActivityTest.dialog(shop);
        ((EditText) dialog.getView().findViewById(R.id.promotional_code_code)).setText(code);
        // Cleared so the wait below only sees the toast from this exchange, not one left by an
        // earlier call.
        ShadowToast.reset();
        dialog.getView().findViewById(R.id.promotional_code_exchange).performClick();
        // The exchange answers asynchronously, so the test polls for the toast instead of reading
        // it at once.
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(ShopActivityTest.dialog(shop));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void exchangesASeedCodeAndRefreshesTheBalance() throws Exception {
        assertEquals(shop.getString(R.string.code_exchanged_success), exchange("RUBIO50"));
        // The balance text refreshes after the toast, so it is awaited as well.
        AppTestSupport.await(() -> ShopActivityTest.balance(shop).equals("50 rubis"));
    }

    @Test
    public void showsTheServersMessageForAUsedOrUnknownCode() throws Exception {
        // The first exchange is accepted, which makes the second one a reuse.
        exchange("BIENVENIDA");
        assertEquals("You have already used this code", exchange("BIENVENIDA"));
        assertEquals("This code is not valid", exchange("NOT-A-CODE"));
        AppTestSupport.await(() -> ShopActivityTest.balance(shop).equals("150 rubis"));
    }
}
