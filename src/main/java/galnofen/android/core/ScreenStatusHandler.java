/*
 * Registers a screen on/off receiver when it is constructed and turns each broadcast into a
 * ScreenStatusChangeCallback call. The callback is looked up anew each time, so listeners added
 * later are reached.
 */
package galnofen.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.callbacks.ScreenStatusChangeCallback;
import galnofen.android.util.Logger;

/**
 * Listens for the screen turning on and off and tells ScreenStatusChangeCallback listeners on the
 * default and system channels.
 */
public class ScreenStatusHandler {

    private static final Logger log = new Logger(ScreenStatusHandler.class);

    private final GalnofenServices galnofenServices;

    public ScreenStatusHandler(GalnofenContext galnofenContext, GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on/off broadcasts reach only receivers registered in code. Using the application
        // context keeps the receiver from being tied to one activity.
        galnofenContext.getContext().getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the two filtered actions arrive, so anything that is not SCREEN_ON counts
                // as off.
                onScreenStatusChange(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
            }
        }, filter);
    }

    private void onScreenStatusChange(boolean screenOn) {
        try {
            CallbackCenter callbackCenter = galnofenServices.getCallbackCenter();
            ((ScreenStatusChangeCallback) callbackCenter.getCallback(ScreenStatusChangeCallback.class,
                    callbackCenter.getChannelManager().getDefaultChannel(),
                    callbackCenter.getChannelManager().getSystemChannel())).onScreenStatusChange(screenOn);
        } catch (Exception e) {
            // Any failure, including one thrown by a listener, is logged at debug level and
            // dropped, so onReceive never throws.
            log.d(e);
        }
    }
}
