package com.tapjoy;

import android.util.Log;

/**
 * Stand-in for the Tapjoy SDK (ad tracking): it records each purchase it is given as a log line
 * and sends nothing.
 */
public class Tapjoy {
    private static final String TAG = "Tapjoy";

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.i(TAG, "purchase " + productId + " " + currencyCode + " " + price + " " + campaignId);
    }
}
