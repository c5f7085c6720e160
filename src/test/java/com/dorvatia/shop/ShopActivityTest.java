/*
 * Tests the shop opened from Home's bookcase and provides helpers the other shop tests reuse:
 * shopFromHome, openShopFromHome, list, row, text, balance and dialog. shopFromHome returns only
 * after the list holds more than its header and the balance text is filled. The tests cover
 * several behaviours: balance and rows with prices, the filter panel toggle, filtering by the
 * collection and age spinners, a coin purchase later downloaded by Home's sync, and a refusal when
 * coins run short. setUp sets only the backend and device, and each test logs in itself.
 */
package com.dorvatia.shop;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.RubioApplication;
import com.dorvatia.dialogs.BuyConfirmDialogFragment;
import com.dorvatia.dialogs.NotebookAlreadyBoughtDialogFragment;
import com.dorvatia.dialogs.NotebookAssignedDialogFragment;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.service.RestService;
import com.dorvatia.users.ProfilesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.device();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ShopActivity openShopFromHome() throws Exception {
        return shopFromHome().get();
    }

    /** Home's bookcase, tapped: the shop it opens, with its balance and list loaded. */
    static ActivityController<ShopActivity> shopFromHome() throws Exception {
        // A new Home is built and set up on every call, so each shop opened comes from a new Home.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_bookcase).performClick();
        Intent toShop = shadowOf(home).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), toShop.getComponent().getClassName());
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class, toShop).setup();
        final ShopActivity shop = controller.get();
        // The count has to exceed 1 because position 0 is the header. Polling also waits for the
        // balance to be loaded.
        AppTestSupport.await(() -> list(shop).getAdapter().getCount() > 1 && balance(shop).length() > 0);
        return controller;
    }

    static ListView list(ShopActivity shop) {
        return (ListView) shop.findViewById(R.id.shop_listview);
    }

    public static String balance(ShopActivity shop) {
        return ((TextView) shop.findViewById(R.id.shop_money)).getText().toString();
    }

    /** The list's row (after the header) as drawn. */
    static View row(ShopActivity shop, int position) {
        ListView list = list(shop);
        // position + 1 skips the header. Passing a null convertView makes the adapter build the
        // row afresh on each call.
        return list.getAdapter().getView(position + 1, null, list);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The titles the list shows, in order. */
    private static String titles(ShopActivity shop) {
        StringBuilder sb = new StringBuilder();
        // Reads the count - 1 rows after the header and joins the titles with commas, for example
        // "Operations 1,Operations 2".
        for (int i = 0; i < list(shop).getAdapter().getCount() - 1; i++) {
            sb.append(sb.length() > 0 ? "," : "").append(text(row(shop, i), R.id.cuaderno_item_title));
        }
        return sb.toString();
    }

    /**
     * Works for any activity. It returns null when no fragment tagged "diag" is attached, which
     * the refusal test relies on.
     */
    public static DialogFragment dialog(android.app.Activity shop) {
        idle();
        shop.getFragmentManager().executePendingTransactions();
        return (DialogFragment) shop.getFragmentManager().findFragmentByTag("diag");
    }

    /** Gives the logged-in account rubis with a seed promotional code. */
    static void credit(String code) throws Exception {
        AtomicReference<Response> used = new AtomicReference<>();
        // The reply is captured in the AtomicReference, and an error of 0 in its meta is required.
        RestService.usePromotion(code, AppTestSupport.into(used));
        assertEquals(0, AppTestSupport.answer(used).getMeta().getError());
    }

    @Test
    public void showsTheBalanceAndEveryNotebookWithItsPriceOrBought() throws Exception {
        AppTestSupport.logIn();
        ShopActivity shop = openShopFromHome();
        assertEquals("0 rubis", balance(shop));
        assertEquals("Operations 1,Operations 2,Problems 7", titles(shop));
        // Row 0 is free, priced "0 rubis" and shown as bought. Row 2 costs 250 and still offers to
        // buy.
        View free = row(shop, 0);
        assertEquals("0 rubis", text(free, R.id.cuaderno_price));
        assertEquals(shop.getString(R.string.bought), text(free, R.id.cuaderno_buy_button));
        View paid = row(shop, 2);
        assertEquals("250 rubis", text(paid, R.id.cuaderno_price));
        assertEquals(shop.getString(R.string.buy), text(paid, R.id.cuaderno_buy_button));

        // The filters toggle opens and closes the filter panel.
        TextView toggle = (TextView) shop.findViewById(R.id.shop_filter_text);
        View panel = shop.findViewById(R.id.shop_filter_layout);
        toggle.performClick();
        idle();
        assertEquals(shop.getString(R.string.hide_filters), toggle.getText().toString());
        // An open panel has a height above zero, and a closed one has a height of exactly 0.
        assertTrue(panel.getHeight() > 0);
        toggle.performClick();
        idle();
        assertEquals(shop.getString(R.string.show_filters), toggle.getText().toString());
        assertEquals(0, panel.getHeight());
    }

    @Test
    public void filtersByCollectionAndByAge() throws Exception {
        AppTestSupport.logIn();
        ActivityController<ShopActivity> controller = shopFromHome();
        ShopActivity shop = controller.get();
        Spinner collection = (Spinner) shop.findViewById(R.id.spinner_collection);
        Spinner age = (Spinner) shop.findViewById(R.id.spinner_age);
        // Back from the coins screen twice: each start reloads the collections, listed once each.
        for (int i = 0; i < 2; i++) {
            // Each cycle passes through restart and start. The poll then waits until the latest
            // dialog stops showing before the next cycle.
            controller.pause().stop().restart().start().resume();
            AppTestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < collection.getCount(); i++) {
            entries.append(collection.getItemAtPosition(i)).append(';');
        }
        // Every collection appears once after "All collections", even though it was loaded on
        // three starts.
        assertEquals("All collections;Operations;Problems;", entries.toString());

        collection.setSelection(1);
        idle();
        assertEquals("Operations 1,Operations 2", titles(shop));
        // The filters combine: Operations with age 9 leaves only "Operations 2".
        age.setSelection(7); // 9
        idle();
        assertEquals("Operations 2", titles(shop));
        collection.setSelection(0);
        idle();
        // Clearing the collection keeps the age filter, so notebooks from every collection that
        // pass age 9 remain.
        assertEquals("Operations 2,Problems 7", titles(shop));
        age.setSelection(10); // 12
        idle();
        assertEquals("Problems 7", titles(shop));
        // Position 0 removes the age filter, and the full list returns.
        age.setSelection(0);
        idle();
        assertEquals("Operations 1,Operations 2,Problems 7", titles(shop));
    }
    /** The confirmation the row's buy button opens for an unowned notebook, with "continue" tapped. */
    private static BuyConfirmDialogFragment confirmBuy(ShopActivity shop, int position, String price, String rubis) {
        // The price and balance texts only have to contain the given strings, for example "100"
        // and "150" for row 1.
        row(shop, position).findViewById(R.id.cuaderno_buy_button).performClick();
        BuyConfirmDialogFragment confirm = (BuyConfirmDialogFragment) dialog(shop);
        assertTrue(text(confirm.getView(), R.id.buy_confirm_text).contains(price));
        assertTrue(text(confirm.getView(), R.id.buy_confirm_rubis_text).contains(rubis));
        confirm.getView().findViewById(R.id.buy_confirm_button).performClick();
        return confirm;
    }

    @Test
    public void buysANotebookWithCoinsAndGetsItAtTheNextSync() throws Exception {
        AppTestSupport.logIn();
        // The code's credit shows up below as a balance of "150 rubis".
        credit("BIENVENIDA");
        final ShopActivity shop = openShopFromHome();
        assertEquals("150 rubis", balance(shop));

        confirmBuy(shop, 1, "100", "150");
        // Buying row 1 at 100 from 150 leaves 50, and the assigned dialog has to show up too.
        AppTestSupport.await(() -> dialog(shop) instanceof NotebookAssignedDialogFragment && balance(shop).equals("50 rubis"));
        assertTrue(text(dialog(shop).getView(), R.id.notebook_assigned_text).contains("Operations 2"));

        // Home's next sync downloads it into its collection.
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppTestSupport.runStartedServices();
        final DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        AppTestSupport.await(() -> {
            Notebook nb = helper.getNotebookDao().queryForId(12L);
            return nb != null && nb.isDownloaded();
        });
        // The downloaded notebook has to belong to the collection with id 1.
        assertEquals(Long.valueOf(1), helper.getNotebookDao().queryForId(12L).getCollection().getId());
        helper.close();

        // Back in the shop it is bought: its buy button tells so, and "see" leads to the profiles.
        ShopActivity again = openShopFromHome();
        assertEquals(shop.getString(R.string.bought), text(row(again, 1), R.id.cuaderno_buy_button));
        row(again, 1).findViewById(R.id.cuaderno_buy_button).performClick();
        NotebookAlreadyBoughtDialogFragment owned = (NotebookAlreadyBoughtDialogFragment) dialog(again);
        owned.getView().findViewById(R.id.notebook_see).performClick();
        assertEquals(ProfilesActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Choosing "see" opens ProfilesActivity and finishes the shop.
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusesABuyWithoutEnoughCoins() throws Exception {
        AppTestSupport.logIn();
        credit("RUBIO50");
        final ShopActivity shop = openShopFromHome();
        // Clears earlier toasts, so the poll below reacts only to a toast raised by this purchase.
        ShadowToast.reset();
        // Row 2 costs 250 against a balance of 50.
        confirmBuy(shop, 2, "250", "50");
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You have not enough rubis", ShadowToast.getTextOfLatestToast());
        // The refusal opens no dialog and leaves the balance at 50.
        assertEquals(null, dialog(shop));
        assertEquals("50 rubis", balance(shop));
    }
}
