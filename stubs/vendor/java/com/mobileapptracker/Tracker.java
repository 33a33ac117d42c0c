// Stand-in for MobileAppTracker's install referral receiver (com.mobileapptracker.Tracker): it logs the
// referrer it would report under the tag "MobileAppTracker".
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Tracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(MobileAppTracker.TAG, "referrer " + intent.getStringExtra("referrer"));
    }
}
