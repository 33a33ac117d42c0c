// Stand-in for NativeX's install referral receiver (com.nativex.common.ReferralReceiver): it logs the
// referrer it would report to NativeX under the tag "NativeX".
package com.nativex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NativeX", "referrer " + intent.getStringExtra("referrer"));
    }
}
