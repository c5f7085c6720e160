/*
 * Reads the user's Google Play in-app purchases and asks the server to recover the matching
 * notebooks. Creating the activity binds to the Play billing service, and the lookup starts only
 * from onServiceConnected, once mService is set. Each owned product id is turned into a notebook
 * reference through a fixed table, and any references found go to RestService.recoverNotebooks.
 * The progress dialog is dismissed and the activity leaves through onBackPressed after a server
 * answer, after a lookup that found no references, and after a non-zero billing response. A server
 * answer with error 0 also sets result 200 first.
 */
package com.dorvatia.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.dorvatia.R;
import com.dorvatia.entity.dto.AssignedResponse;
import com.dorvatia.entity.dto.Meta;
import com.dorvatia.service.RestService;
import com.dorvatia.service.RetrofitCallback;
import com.dorvatia.utils.RubioUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * Para comprobar los cuadernos que ha comprado o no un usuario.
 */
public class GooglePlayNotebookRetrieveActivity extends Activity {

    public static final int RECOVER_NOTEBOOKS_REQUEST_CODE = 3241;

    /**
     * Billing binder proxy. It is null until onServiceConnected runs and null again after a
     * disconnect, and onDestroy checks it to decide whether to unbind.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The purchase lookup is started only here because getBoughtNotebooks dereferences
            // mService and would fail before the binding completes.
            mService = IInAppBillingService.Stub.asInterface(service);
            getBoughtNotebooks();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit so only the Play Store app handles the bind;
        // bindService refuses implicit service intents on newer Android versions.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
    }

    /**
     * Queries page one of owned in-app items, maps them to references and reports the server's
     * recovery result. The shown paths that reach onBackPressed close the activity.
     */
    private void getBoughtNotebooks() {
        final Dialog dialog = RubioUtils.createDialog(this);
        try {
            // Billing API version 3, item type "inapp", and a null continuation token, which
            // requests the first page of purchases.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            // A RESPONSE_CODE of 0 is the billing API's OK result; anything else ends the activity
            // without a message.
            if (response == 0) {
                List<String> refs = new ArrayList<>();
                // The returned lists are parallel, so index i in each list describes the same
                // purchase.
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");


                // Iterates by the size of the data list but reads product ids from the parallel id
                // list. For example, ids ["3", "99"] give refs [operaciones_2], because "99" maps
                // to null and is dropped.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String sku = ownedSkus.get(i);
                    String ref = getReferenceByOldNotebookId(sku);
                    if (ref != null) refs.add(ref);
                }

                // The server is contacted only when at least one owned product was recognised.
                if (refs.size() > 0) {
                    RestService.recoverNotebooks(refs, new RetrofitCallback<AssignedResponse>() {
                        @Override
                        public void success(AssignedResponse response, Response response2) {
                            // A null body or null meta shows no message, but the dialog is still
                            // dismissed and the activity still leaves below.
                            if (response != null && response.getMeta() != null) {
                                Meta meta = response.getMeta();
                                // Error 0 is treated as success, and the message shows the
                                // server's assigned count, or 0 when data is absent.
                                if (meta.getError() == 0) {
                                    AssignedResponse.Data data = response.getData();

                                    if (data != null) {
                                        RubioUtils.showMessage(getString(R.string.previous_notebooks_recoved_success, data.getAsignados()));
                                    } else {
                                        RubioUtils.showMessage(getString(R.string.previous_notebooks_recoved_success, 0));
                                    }
                                    // The result is set before onBackPressed so that a caller
                                    // using startActivityForResult receives 200.
                                    setResult(200);
                                } else {
                                    RubioUtils.showErrorMessage(GooglePlayNotebookRetrieveActivity.this, getString(R.string.an_error_has_been_occurred) + " " + meta.getMessage());
                                    RubioUtils.setOldNotebookRetrieveLater();
                                }
                            }
                            // Runs for every server answer, success or error, so the dialog never
                            // outlives the callback.
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
                } else {
                    // Billing succeeded but no owned product matched the table, so the user is
                    // told and the activity closes.
                    dialog.dismiss();
                    RubioUtils.showErrorMessage(this, getString(R.string.there_are_not_previous_notebooks));
                    onBackPressed();
                }
            } else {
                dialog.dismiss();
                onBackPressed();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a fixed table of numeric string ids "1" to "37"; for example "10" returns the
     * operaciones_5a reference. Null, empty or unlisted ids return null, which the caller skips.
     */
    private String getReferenceByOldNotebookId(String sku) {
        String ref = null;
        if (sku != null && !sku.isEmpty()) {
            if (sku.equals("1"))
                ref = "com.dorvatia.apprubio.operaciones_1";
            else if (sku.equals("2"))
                ref = "com.dorvatia.apprubio.operaciones_1a";
            else if (sku.equals("3"))
                ref = "com.dorvatia.apprubio.operaciones_2";
            else if (sku.equals("4"))
                ref = "com.dorvatia.apprubio.operaciones_2a";
            else if (sku.equals("5"))
                ref = "com.dorvatia.apprubio.operaciones_3";
            else if (sku.equals("6"))
                ref = "com.dorvatia.apprubio.operaciones_3a";
            else if (sku.equals("7"))
                ref = "com.dorvatia.apprubio.operaciones_4";
            else if (sku.equals("8"))
                ref = "com.dorvatia.apprubio.operaciones_4a";
            else if (sku.equals("9"))
                ref = "com.dorvatia.apprubio.operaciones_5";
            else if (sku.equals("10"))
                ref = "com.dorvatia.apprubio.operaciones_5a";
            else if (sku.equals("11"))
                ref = "com.dorvatia.apprubio.operaciones_6";
            else if (sku.equals("12"))
                ref = "com.dorvatia.apprubio.operaciones_6a";
            else if (sku.equals("13"))
                ref = "com.dorvatia.apprubio.problemas_7";
            else if (sku.equals("14"))
                ref = "com.dorvatia.apprubio.problemas_8";
            else if (sku.equals("15"))
                ref = "com.dorvatia.apprubio.problemas_9";
            else if (sku.equals("16"))
                ref = "com.dorvatia.apprubio.problemas_10";
            else if (sku.equals("17"))
                ref = "com.dorvatia.apprubio.problemas_11";
            else if (sku.equals("18"))
                ref = "com.dorvatia.apprubio.problemas_12";
            else if (sku.equals("19"))
                ref = "com.dorvatia.apprubio.problemas_13";
            else if (sku.equals("20"))
                ref = "com.dorvatia.apprubio.problemas_14";
            else if (sku.equals("21"))
                ref = "com.dorvatia.apprubio.problemas_15";
            else if (sku.equals("22"))
                ref = "com.dorvatia.apprubio.problemas_16";
            else if (sku.equals("23"))
                ref = "com.dorvatia.apprubio.problemas_17";
            else if (sku.equals("24"))
                ref = "com.dorvatia.apprubio.problemas_18";
            else if (sku.equals("25"))
                ref = "com.dorvatia.apprubio.problemas_19";
            else if (sku.equals("26"))
                ref = "com.dorvatia.apprubio.preescolar_1";
            else if (sku.equals("27"))
                ref = "com.dorvatia.apprubio.preescolar_2";
            else if (sku.equals("28"))
                ref = "com.dorvatia.apprubio.preescolar_3";
            else if (sku.equals("29"))
                ref = "com.dorvatia.apprubio.preescolar_4";
            else if (sku.equals("30"))
                ref = "com.dorvatia.apprubio.preescolar_5";
            else if (sku.equals("31"))
                ref = "com.dorvatia.apprubio.preescolar_6";
            else if (sku.equals("32"))
                ref = "com.dorvatia.apprubio.preescolar_7";
            else if (sku.equals("33"))
                ref = "com.dorvatia.apprubio.preescolar_8";
            else if (sku.equals("34"))
                ref = "com.dorvatia.apprubio.preescolar_9";
            else if (sku.equals("35"))
                ref = "com.dorvatia.apprubio.preescolar_10";
            else if (sku.equals("36"))
                ref = "com.dorvatia.apprubio.colorea_1";
            else if (sku.equals("37"))
                ref = "com.dorvatia.apprubio.colorea_2";
        }
        return ref;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while connected; if the service never connected or has disconnected,
        // mService is null and no unbind is attempted.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
}
