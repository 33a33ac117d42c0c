/*
 * Watches connectivity broadcasts and hands the current NetworkStatus to
 * NetworkStatusChangeCallback listeners. The receiver is registered when an activity is created
 * and unregistered when it is destroyed, and a counter lets one system registration serve all
 * created activities. Each broadcast refreshes the status first. After Galnofen is ready,
 * listeners hear the first reading and then only changes in the online state. A callback added
 * later gets the current status at once.
 */
package galnofen.android.core.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import galnofen.android.Galnofen;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;
import galnofen.android.util.Logger;

public class NetworkStatusHandler implements Service, CallbackChangeCallback, ActivityLifecycleCallback {

    private static final Logger log = new Logger(NetworkStatusHandler.class);

    private BroadcastReceiver broadcastReceiver;
    private IntentFilter filter;
    private Context context;
    private NetworkStatus networkStatus ;
    /**
     * Null until the first broadcast after Galnofen is ready; that first broadcast always notifies.
     */
    private Boolean lastIsOnline = null;
    /**
     * Registrations not yet matched by an unregister; the receiver is registered once for all.
     */
    private int registrations = 0;

    public NetworkStatusHandler(Context context) {
        this.context = context;
        this.networkStatus = new NetworkStatus(context);
    }

    @Override
    public void init() {
    }

    /**
     * Register BroadcastReceiver on CONNECTIVITY_CHANGE
     */
    public void registerReceiver() {
        // Filter and receiver are built once and reused by every later registration.
        if (broadcastReceiver == null) {
            filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        NetworkStatusHandler.this.onReceive();
                    }
                }
            };
        }
        // Post-increment: only the call that takes the count from 0 to 1 registers. E.g. two
        // created activities give a count of 2 with one registration; the first onDestroy drops it
        // to 1 and the second unregisters.
        if (registrations++ == 0) {
            context.registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Unregister BroadcastReceiver on CONNECTIVITY_CHANGE
     */
    public void unregisterReceiver() {
        // The receiver reference is kept after unregistering, so a later registerReceiver reuses
        // it. Only the last unregister of those registered removes it.
        if (broadcastReceiver != null && registrations > 0 && --registrations == 0) {
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    private void onReceive() {
        // Refreshed before comparing, so broadcastNetworkStatus sees the new online state.
        networkStatus.update();
        broadcastNetworkStatus();
    }

    private void broadcastNetworkStatus() {
        try {
            // Broadcasts before Galnofen is ready are dropped and lastIsOnline stays null.
            if(Galnofen.isReady()) {
                CallbackCenter callbackCenter = Galnofen.getInstance().getGalnofenServices().getCallbackCenter();
                // The first reading is recorded and sent; later broadcasts notify only when
                // isOnline differs from the recorded value, so repeats with the same state notify
                // nobody.
                if(lastIsOnline == null){
                    lastIsOnline = new Boolean(networkStatus.isOnline());
                    ((NetworkStatusChangeCallback)callbackCenter.getCallback(NetworkStatusChangeCallback.class,
                            callbackCenter.getChannelManager().getDefaultChannel(),
                            callbackCenter.getChannelManager().getSystemChannel())).onNetworkStatusChange(networkStatus);
                }else if(lastIsOnline.booleanValue() != networkStatus.isOnline()){
                    lastIsOnline = new Boolean(networkStatus.isOnline());
                    ((NetworkStatusChangeCallback) callbackCenter.getCallback(NetworkStatusChangeCallback.class,
                            callbackCenter.getChannelManager().getDefaultChannel(),
                            callbackCenter.getChannelManager().getSystemChannel())).onNetworkStatusChange(networkStatus);
                }
            }
        } catch (Exception e) {
            // Errors while reaching the callbacks are logged at debug level and not rethrown from
            // the receiver.
            log.d(e);
        }
    }

    public NetworkStatus getNetworkStatus() {
        return this.networkStatus;
    }

    @Override
    public void onCallbackAdd(GalnofenCallback callback) {
        // A callback added later receives the current status at once, even before Galnofen is
        // ready or any broadcast has arrived.
        if (callback instanceof NetworkStatusChangeCallback) {
            ((NetworkStatusChangeCallback) callback).onNetworkStatusChange(networkStatus);
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback callback) {

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Registration is tied to onCreate and removed when the last created activity is destroyed.
        this.registerReceiver();
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {
        // Paired with onCreate; extra calls do nothing because the counter never goes below zero.
        this.unregisterReceiver();
    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }
}
