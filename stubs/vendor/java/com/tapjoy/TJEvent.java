// Stand-in for Tapjoy's event (com.tapjoy.TJEvent): once Tapjoy is connected, every event has
// content, which showContent() opens in TapjoyAdActivity. With preload, the content reports itself
// ready (status 1, then 2) after the send.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJEvent {
    final Context context;
    final String name;
    final TJEventCallback callback;
    private boolean preload;

    public TJEvent(Context context, String name, String value, TJEventCallback callback) {
        this.context = context;
        this.name = name;
        this.callback = callback;
    }

    public void enableAutoPresent(boolean autoPresent) { }

    public void enablePreload(boolean preload) {
        this.preload = preload;
    }

    public void send() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (TapjoyConnect.instance == null || !TapjoyConnect.instance.connected) {
                    callback.sendEventFail(TJEvent.this, new TJError(0, "not connected"));
                    return;
                }
                callback.sendEventCompleted(TJEvent.this, true);
                if (preload) {
                    callback.contentIsReady(TJEvent.this, 1);
                    callback.contentIsReady(TJEvent.this, 2);
                }
            }
        });
    }

    public void showContent() {
        TapjoyAdActivity.start(context, this);
    }
}
