/*
 * The paid and owned maps are static and shared by the binder, the buy screen and the test
 * helpers, and every access holds the class lock. Owned purchases are keyed by their purchase
 * token, which is what consumePurchase removes.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store app's billing service, answering as the store does for a user who has paid
 * for nothing: nothing is owned, no product has details, and every buy flow ends cancelled. Only a
 * test's own call to markBought makes the user pay for a product: its buy flow then ends bought, and
 * the purchase stays owned until it is consumed.
 */
public class InAppBillingService extends Service {
    private static final int BILLING_RESULT_OK = 0;
    private static final int BILLING_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, Long> paid = new HashMap<String, Long>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();

    /** The user pays for sku (price in micros of JPY) when its buy flow runs. */
    public static synchronized void markBought(String sku, long priceMicros) {
        paid.put(sku, priceMicros);
    }

    public static synchronized void reset() {
        paid.clear();
        owned.clear();
    }

    private static synchronized JSONObject ownedProduct(String sku) {
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Answers OK for every API version and type, where the real store reports an
                // unsupported one as unavailable.
                return BILLING_RESULT_OK;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                synchronized (InAppBillingService.class) {
                    // Only products passed to markBought get details, whereas the real store lists
                    // every product set up for the app, bought or not.
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        Long micros = paid.get(sku);
                        if (micros != null) {
                            details.add(detail(sku, type, micros));
                        }
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESULT_OK);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle bundle = new Bundle();
                if (ownedProduct(sku) != null) {
                    bundle.putInt("RESPONSE_CODE", BILLING_RESULT_ITEM_ALREADY_OWNED);
                    return bundle;
                }
                Intent buy = new Intent(InAppBillingService.this, BuyActivity.class);
                buy.putExtra("packageName", packageName);
                buy.putExtra("sku", sku);
                buy.putExtra("developerPayload", developerPayload);
                bundle.putInt("RESPONSE_CODE", BILLING_RESULT_OK);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> items = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                synchronized (InAppBillingService.class) {
                    // The type and continuation token are ignored: every owned purchase comes back
                    // in one page, and each signature is empty, where the real store signs the
                    // data.
                    for (JSONObject purchase : owned.values()) {
                        items.add(purchase.optString("productId"));
                        data.add(purchase.toString());
                        signatures.add("");
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (InAppBillingService.class) {
                    return owned.remove(purchaseToken) != null ? BILLING_RESULT_OK : BILLING_RESULT_ITEM_NOT_OWNED;
                }
            }
        };
    }

    private static String detail(String sku, String type, long micros) {
        try {
            return new JSONObject().put("productId", sku).put("type", type).put("price", "\u00a5" + micros / 1000000)
                    .put("title", sku).put("description", sku).put("price_currency_code", "JPY")
                    .put("price_amount_micros", String.valueOf(micros)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store's purchase screen: it ends bought for a product the user pays for, else cancelled.
     */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            String sku = intent.getStringExtra("sku");
            Intent result = new Intent();
            synchronized (InAppBillingService.class) {
                if (paid.containsKey(sku)) {
                    String token = UUID.randomUUID().toString();
                    try {
                        JSONObject purchase = new JSONObject().put("orderId", "order-" + token)
                                .put("packageName", intent.getStringExtra("packageName")).put("productId", sku)
                                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                                .put("developerPayload", intent.getStringExtra("developerPayload"))
                                .put("purchaseToken", token);
                        owned.put(token, purchase);
                        result.putExtra("RESPONSE_CODE", BILLING_RESULT_OK);
                        result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
                        result.putExtra("INAPP_DATA_SIGNATURE", "");
                        setResult(Activity.RESULT_OK, result);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    result.putExtra("RESPONSE_CODE", BILLING_RESULT_USER_CANCELED);
                    setResult(Activity.RESULT_CANCELED, result);
                }
            }
            finish();
        }
    }
}
