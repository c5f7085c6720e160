/*
 * Runs one Google Play in-app purchase of a coin pack and reports it to the server. onCreate reads
 * the coin count from the coinsOption extra and binds to the Play billing service. Once connected,
 * coin packs still owned are consumed, then buy() maps the count to a product id and opens the
 * Play purchase screen. onActivityResult consumes the bought item, passes its purchase data and
 * signature to RestService.purchaseCoins and finishes after showing the outcome.
 */
package com.dorvatia.shop;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.dorvatia.R;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.service.RestService;
import com.dorvatia.utils.RubioUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;

public class BuyCoinsActivity extends Activity {

    /**
     * Billing service stub: null until onServiceConnected runs and again after a disconnect;
     * onDestroy checks it to decide whether to unbind.
     */
    IInAppBillingService mService;
    /**
     * A value of 0, the default when no extras or no coinsOption are given, makes buy() finish
     * without purchasing.
     */
    int quantity = 0;

    /**
     * Each product id pairs with the coin count of the same position below, as
     * getPurchaseByQuantity maps them.
     */
    public static final String FIRST_PURCHASE_ID = "com.dorvatia.100_rubis";
    public static final String SECOND_PURCHASE_ID = "com.dorvatia.200_rubis";
    public static final String THIRD_PURCHASE_ID = "com.dorvatia.1000_rubis";
    public static final String FOURTH_PURCHASE_ID = "com.dorvatia.2000_rubis";

    public static final int FIRST_RUBIS = 100;
    public static final int SECOND_RUBIS = 200;
    public static final int THIRD_RUBIS = 1000;
    public static final int FOURTH_RUBIS = 2000;

    /**
     * Binding is asynchronous, so no purchase starts until onServiceConnected fires; the explicit
     * package limits the bind to the Play Store app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);


        if (getIntent().getExtras() != null) {
            quantity = getIntent().getExtras().getInt("coinsOption");
        }
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // Consumption comes first because Play will not sell an item the user still owns, so a
            // coin pack left unconsumed would make the buy below fail.
            consumeFailedPurchases();
            buy();
        }
    };

    /**
     * A quantity with no matching product id, or a null payload from RubioUtils.getBuySignature,
     * shows an error and finishes instead of starting a purchase.
     */
    private void buy(){
        if(quantity == 0){
            finish();
        } else {
            try {

                String productId = getPurchaseByQuantity();
                String developerPayload = RubioUtils.getBuySignature(productId);
                if(productId != null && developerPayload != null) {
                    // Billing API version 3 and item type inapp; the payload is attached to the
                    // order and comes back inside the purchase data.
                    Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                            productId, "inapp", developerPayload);

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Request code 1001 is the one onActivityResult checks for; the three zeros
                    // are the flag mask, flag values and extra flags, so no intent flags change.
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } else {
                    RubioUtils.showErrorMessage(BuyCoinsActivity.this, getString(R.string.an_error_has_been_occurred));
                    finish();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Toast.makeText(BuyCoinsActivity.this, "ERROR: "+e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                Toast.makeText(BuyCoinsActivity.this, "ERROR: "+e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Only request code 1001 is handled. A cancelled or failed purchase just finishes. On
     * RESULT_OK the purchase token is read from the JSON purchase data and the item is consumed so
     * the pack can be bought again; only then is the server told.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = null;
                    jo = new JSONObject(purchaseData);
                    String token = jo.getString("purchaseToken");

                    mService.consumePurchase(3, getPackageName(), token);
                    RestService.purchaseCoins(purchaseData, dataSignature, quantity, new Callback<Response>() {
                        @Override
                        public void success(Response response, retrofit.client.Response response2) {
                            // A missing response or meta counts as failure; a meta error of 0 is
                            // success and shows the bought count, and any other value shows the
                            // server's own message.
                            if(response != null && response.getMeta() != null) {
                                if(response.getMeta().getError() == 0){
                                    Toast.makeText(BuyCoinsActivity.this, getString(R.string.you_have_bought_Rubis, String.valueOf(quantity)), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(BuyCoinsActivity.this, response.getMeta().getMessage(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(BuyCoinsActivity.this, getString(R.string.purchase_has_failed)+".", Toast.LENGTH_LONG).show();
                            }
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(BuyCoinsActivity.this, getString(R.string.purchase_has_failed)+"."+error.getMessage(), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                } catch (JSONException e) {
                    // Bad purchase JSON or a failed consume both end before the server call, so
                    // the server is not told of the purchase.
                    e.printStackTrace();
                    Toast.makeText(BuyCoinsActivity.this, getString(R.string.purchase_has_failed)+"."+e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Toast.makeText(BuyCoinsActivity.this, getString(R.string.purchase_has_failed)+"."+e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                finish();
            }

        }

    }

    /**
     * Maps the coin count to its product id, for example 1000 to "com.dorvatia.1000_rubis". Any other
     * count returns null.
     */
    private String getPurchaseByQuantity(){
        String sku = null;
        switch (quantity){
            case FIRST_RUBIS:
                sku = FIRST_PURCHASE_ID;
                break;
            case SECOND_RUBIS:
                sku = SECOND_PURCHASE_ID;
                break;
            case THIRD_RUBIS:
                sku = THIRD_PURCHASE_ID;
                break;
            case FOURTH_RUBIS:
                sku = FOURTH_PURCHASE_ID;
                break;
        }

        return sku;
    }

    /**
     * Asks Play for owned inapp items and consumes each coin pack among them, leaving other
     * products alone. Response code 0 means the query succeeded; the null continuation token asks
     * for the first page.
     */
    private void consumeFailedPurchases() {
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // The sku and purchase data lists are parallel, so index i names the same purchase
                // in both. A null sku list leaves sku null, which isRubisSku rejects; a JSON error
                // skips only that item.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    try {
                        String purchaseData = purchaseDataList.get(i);
                        JSONObject jo = new JSONObject(purchaseData);
                        String token = jo.getString("purchaseToken");
                        String sku = null;
                        if(ownedSkus != null) {
                            sku = ownedSkus.get(i);
                        }
                        if(isRubisSku(sku)) {
                            mService.consumePurchase(3, getPackageName(), token);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches only the four coin product ids; null gives false because equals is called on the
     * constants.
     */
    private boolean isRubisSku(String input){
        return FIRST_PURCHASE_ID.equals(input) || SECOND_PURCHASE_ID.equals(input) || THIRD_PURCHASE_ID.equals(input) || FOURTH_PURCHASE_ID.equals(input);
    }

    /**
     * Unbinds only while mService is set, so after onServiceDisconnected has cleared it the
     * connection is not unbound here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
}
