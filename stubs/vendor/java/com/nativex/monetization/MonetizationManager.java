// Stand-in for NativeX's (ex-W3i) monetization entry point (com.nativex.monetization.MonetizationManager),
// with only the members Galnofen's W3iPlugin calls. A session needs an app id; with one, any placement
// fetches an offer wall, shown as a dialog over the Activity, where tapping the offer completes it and
// earns OFFER_CURRENCY for the next redeem. Actions taken are logged under the tag "NativeX".
package com.nativex.monetization;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nativex.monetization.business.Balance;
import com.nativex.monetization.communication.RedeemCurrencyData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MonetizationManager {
    /**
     * Fixed here; real NativeX amounts depend on each completed offer.
     */
    static final int OFFER_CURRENCY = 25;
    private static String sessionId;
    private static int owed;
    private static CurrencyListenerBase currencyListener;
    private static final Set<String> fetched = new HashSet<String>();

    /**
     * Ignored here; the real call turns NativeX's own log output on or off.
     */
    public static void enableLogging(boolean enabled) { }

    public static void setCurrencyListener(CurrencyListenerBase listener) {
        currencyListener = listener;
    }

    public static void createSession(Context context, final String appId, final SessionListener listener) {
        post(new Runnable() {
            public void run() {
                boolean ok = appId != null && appId.length() > 0;
                sessionId = ok ? "session-" + appId : null;
                listener.createSessionCompleted(ok, ok, sessionId);
            }
        });
    }

    public static void release() {
        sessionId = null;
        fetched.clear();
    }

    public static void redeemCurrency() {
        post(new Runnable() {
            public void run() {
                if (sessionId != null && owed > 0 && currencyListener instanceof CurrencyListenerV2) {
                    Balance balance = new Balance(String.valueOf(owed));
                    owed = 0;
                    ((CurrencyListenerV2) currencyListener).onRedeem(new RedeemCurrencyData(Collections.singletonList(balance)));
                }
            }
        });
    }

    public static void fetchAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        post(new Runnable() {
            public void run() {
                if (sessionId == null) {
                    listener.onEvent(AdEvent.ERROR, null, "no session");
                } else {
                    listener.onEvent(fetched.add(placement) ? AdEvent.FETCHED : AdEvent.ALREADY_FETCHED, null, placement);
                }
            }
        });
    }

    public static void showAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        if (!fetched.remove(placement)) {
            listener.onEvent(AdEvent.NO_AD, null, placement);
            return;
        }
        final Dialog dialog = new Dialog(activity);
        TextView view = new TextView(activity);
        view.setText("NativeX offers " + placement);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                owed += OFFER_CURRENCY;
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                listener.onEvent(AdEvent.DISMISSED, null, placement);
            }
        });
        dialog.show();
        listener.onEvent(AdEvent.DISPLAYED, null, placement);
    }

    public static void actionTaken(int actionId) {
        Log.i("NativeX", "action " + actionId);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
