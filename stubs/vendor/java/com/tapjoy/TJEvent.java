// Stand-in for Tapjoy's event (com.tapjoy.TJEvent): once Tapjoy is connected, every event has
// content, except one whose name starts with "empty"; showContent() opens it in TapjoyAdActivity.
// With preload, available content reports itself ready (status 1, then 2) after the send.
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

    /**
     * Ignored here; in Tapjoy's SDK, auto-present shows the content by itself as soon as it is
     * ready.
     */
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
                boolean content = !name.startsWith("empty");
                callback.sendEventCompleted(TJEvent.this, content);
                if (preload && content) {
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
