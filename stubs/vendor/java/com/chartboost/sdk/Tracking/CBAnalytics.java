// Stand-in for the Chartboost SDK's purchase tracking (com.chartboost.sdk.Tracking.CBAnalytics): it
// logs what it would report to Chartboost under the tag "Chartboost".
package com.chartboost.sdk.Tracking;

import android.util.Log;

public class CBAnalytics {
    public static void trackInAppGooglePlayPurchaseEvent(String title, String description, String price, String currency,
            String productId, String purchaseData, String signature) {
        Log.i("Chartboost", "google play purchase " + productId + " " + price + " " + currency + " " + purchaseData);
    }

    public static void trackInAppAmazonStorePurchaseEvent(String title, String description, String price, String currency,
            String productId, String userId, String token) {
        Log.i("Chartboost", "amazon purchase " + productId + " " + price + " " + currency + " " + userId);
    }
}
