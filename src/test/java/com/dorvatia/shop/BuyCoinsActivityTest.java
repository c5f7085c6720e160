/*
 * Drives a coin purchase from the shop: the coins icon, the 100 rubis offer, BuyCoinsActivity, and
 * the Play purchase screen whose result is handed back. Billing is a local binder registered for
 * Play's billing bind intent: either UnpaidBillingService or PaidBillingService, which answers a
 * buy intent, owns nothing, and records consumed tokens. setUp runs backend, device and logIn in
 * that order, then opens the shop. Each test ends by opening the shop again and checking that the
 * balance is still "0 rubis".
 */
package com.dorvatia.shop;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.dorvatia.AppTestSupport;
import com.dorvatia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyCoinsActivityTest {

    /**
     * A shop opened from a new Home in setUp for each test, with its list and balance already
     * loaded.
     */
    private ShopActivity shop;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.device();
        AppTestSupport.logIn();
        shop = ShopActivityTest.openShopFromHome();
    }

    /** Registers the billing service the way the host would bind Play's. */
    static void billing(IBinder service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
    }

    /** The shop's coins icon, the 100 rubis offer: BuyCoinsActivity up to the purchase screen it opens. */
    private BuyCoinsActivity buyHundredRubis() {
        shop.getActionBar().getCustomView().findViewById(R.id.action_bar_extra_icon).performClick();
        ShopActivityTest.dialog(shop).getView().findViewById(R.id.buy_coins_first_offer).performClick();
        Intent toBuy = shadowOf(shop).getNextStartedActivity();
        // A coinsOption extra of 100 ties the first offer to the 100 rubis pack.
        assertEquals(100, toBuy.getIntExtra("coinsOption", 0));
        BuyCoinsActivity buy = Robolectric.buildActivity(BuyCoinsActivity.class, toBuy).setup().get();
        // Runs the work queued on the main looper during setup before the caller inspects the
        // purchase request.
        shadowOf(Looper.getMainLooper()).idle();
        return buy;
    }

    /** The purchase screen ends: its result goes back to the activity that asked for it. */
    private static void purchaseScreenEnds(BuyCoinsActivity buy, int resultCode, Intent data) {
        // The result is delivered with the request code of the last intent-sender request, so the
        // activity matches it as its own.
        ShadowActivity.IntentSenderRequest request = shadowOf(buy).getLastIntentSenderRequest();
        // The next started activity is the PURCHASE intent wrapped in getBuyIntent's
        // PendingIntent. Its sku shows which product was asked for.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.vending.billing.PURCHASE", screen.getAction());
        assertEquals("com.dorvatia.100_rubis", screen.getStringExtra("sku"));
        shadowOf(buy).callOnActivityResult(request.requestCode, resultCode, data);
    }

    @Test
    public void unpaidBillingCreditsNothing() throws Exception {
        billing(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
        BuyCoinsActivity buy = buyHundredRubis();
        // A cancelled screen with RESPONSE_CODE 1 must still make the activity finish.
        purchaseScreenEnds(buy, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(buy.isFinishing());

        ShopActivity again = ShopActivityTest.openShopFromHome();
        assertEquals("0 rubis", ShopActivityTest.balance(again));
    }

    /** Billing that has been paid: a purchase screen that ends with the Play purchase data. */
    private static class PaidBillingService extends IInAppBillingService.Stub {
        /**
         * Tokens in the order consumePurchase received them. The test compares the list's
         * toString, for example "[token-100]".
         */
        final ArrayList<String> consumed = new ArrayList<>();

        /**
         * Answers RESPONSE_CODE 0 with a PendingIntent for the PURCHASE action carrying the
         * requested sku, which purchaseScreenEnds checks.
         */
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), 0));
            return bundle;
        }

        /**
         * Both lists are empty, so the service reports no owned purchases.
         */
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            return bundle;
        }

        /**
         * Records the token and returns 0 for every call.
         */
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    @Test
    public void aPaidPackIsConsumedAndTheBackendsRefusalShown() throws Exception {
        PaidBillingService paid = new PaidBillingService();
        billing(paid);
        final BuyCoinsActivity buy = buyHundredRubis();
        // Purchase data for the 100 rubis product with purchaseState 0. The token "token-100" is
        // the one expected to be consumed.
        String purchase = "{\"packageName\":\"com.dorvatia\",\"productId\":\"com.dorvatia.100_rubis\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token-100\"}";
        purchaseScreenEnds(buy, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "signature"));
        // The result is handled later, so the test polls until the activity finishes before
        // reading the toast.
        AppTestSupport.await(() -> buy.isFinishing());
        // The backend replacement has no Play key to check the signature with, so it credits nothing.
        assertEquals("The purchase's signature cannot be verified", ShadowToast.getTextOfLatestToast());
        // The pack is consumed even though the backend refused to credit it.
        assertEquals("[token-100]", paid.consumed.toString());

        ShopActivity again = ShopActivityTest.openShopFromHome();
        // The refused purchase leaves the balance unchanged when the shop is opened again.
        assertEquals("0 rubis", ShopActivityTest.balance(again));
    }
}
