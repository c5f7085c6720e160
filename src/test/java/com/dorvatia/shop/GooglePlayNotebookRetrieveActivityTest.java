/*
 * Tests recovering earlier Play notebook purchases from Home's settings. setUp opens a logged-in
 * Home, runs its services, and polls the started-service queue until ProfileIntentService has
 * appeared. The retrieve helper opens the settings dialog, opens
 * GooglePlayNotebookRetrieveActivity for a result, and checks that only the billing bind was
 * started. With unpaid billing nothing is found and Home starts no service. When billing holds one
 * old purchase, Home's sync downloads notebook 12 once the result is handed back.
 */
package com.dorvatia.shop;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;
import com.dorvatia.AppTestSupport;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Notebook;
import com.dorvatia.service.ProfileIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayNotebookRetrieveActivityTest {

    /**
     * Built in setUp for each test. Both retrieve and giveResultToHome act on this instance.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.device();
        AppTestSupport.logIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTestSupport.runStartedServices();
        // Home's own sync ends with the free notebook downloaded and the profiles synced.
        AppTestSupport.await(() -> startedServices().contains(ProfileIntentService.class.getName()));
    }

    /** The services started since the last call, by class (or action). */
    private static String startedServices() {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder names = new StringBuilder();
        Intent intent;
        // getNextStartedService removes each intent it returns. A second call right after this one
        // returns "", and two starts give for example "A;B;".
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An explicit intent is listed by its component's class name, and an implicit one by
            // its action.
            names.append(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()).append(';');
        }
        return names.toString();
    }

    /** Home's settings, "retrieve purchases": the retrieve screen run to its end, its result given back to Home. */
    private GooglePlayNotebookRetrieveActivity retrieve() {
        home.getActionBar().getCustomView().findViewById(R.id.actionbar_settings).performClick();
        View dialog = ShopActivityTest.dialog(home).getView();
        // The retrieve entry has to be visible before it is clicked.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.settings_retrieve_shopping).getVisibility());
        dialog.findViewById(R.id.settings_retrieve_shopping).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        // giveResultToHome passes this same request code back to Home.
        assertEquals(3241, forResult.requestCode);
        GooglePlayNotebookRetrieveActivity retrieve = Robolectric.buildActivity(GooglePlayNotebookRetrieveActivity.class,
                forResult.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric lists the billing bind among the started services.
        assertEquals("com.android.vending.billing.InAppBillingService.BIND;", startedServices());
        return retrieve;
    }

    private void giveResultToHome(GooglePlayNotebookRetrieveActivity retrieve) {
        // Home gets the result code the retrieve activity set, with no data intent.
        shadowOf(home).callOnActivityResult(3241, shadowOf(retrieve).getResultCode(), null);
    }

    @Test
    public void findsNoPreviousNotebooksWithUnpaidBilling() throws Exception {
        BuyCoinsActivityTest.billing(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
        GooglePlayNotebookRetrieveActivity retrieve = retrieve();
        assertEquals(retrieve.getString(R.string.there_are_not_previous_notebooks), ShadowToast.getTextOfLatestToast());
        assertTrue(retrieve.isFinishing());
        giveResultToHome(retrieve);
        // After the drain done in setUp, an empty string means Home started no service on this
        // result.
        assertEquals("", startedServices());
    }

    @Test
    public void recoversAnOldPurchaseAndHomeSyncsIt() throws Exception {
        // Billing that holds an old notebook purchase (sku "3" was operaciones_2).
        BuyCoinsActivityTest.billing(new UnpaidBillingService(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Keeps the fields the parent class sets and replaces only the two lists, each
                // with one entry.
                Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("3")));
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("{}")));
                return bundle;
            }
        });
        final GooglePlayNotebookRetrieveActivity retrieve = retrieve();
        AppTestSupport.await(() -> retrieve.isFinishing());
        // The success message is formatted with a count of 1 for the single recovered purchase.
        assertEquals(retrieve.getString(R.string.previous_notebooks_recoved_success, 1), ShadowToast.getTextOfLatestToast());

        giveResultToHome(retrieve);
        // Runs the services Home started on receiving the result.
        AppTestSupport.runStartedServices();
        final DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        AppTestSupport.await(() -> {
            Notebook nb = helper.getNotebookDao().queryForId(12L);
            return nb != null && nb.isDownloaded();
        });
        // Closes the helper opened in this test once the poll has succeeded.
        helper.close();
    }
}
