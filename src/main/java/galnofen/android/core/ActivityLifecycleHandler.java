/*
 * Relays each Android activity lifecycle event to the ActivityLifecycleCallback found on the
 * callback center's default and system channels. It also tracks the activity most recently created
 * or resumed, so other code, such as the banner loader, can reach it through getCurrentActivity.
 */
package galnofen.android.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;

public class ActivityLifecycleHandler {

    GalnofenServices services;
    GalnofenContext galnofenContext;
    Activity currentActivity;

    public ActivityLifecycleHandler(GalnofenServices services, GalnofenContext galnofenContext) {
        this.services = services;
        this.galnofenContext = galnofenContext;

        // When built from an Activity context the current activity is known at once; from an
        // application context it stays null until onCreate or onResume.
        if (this.galnofenContext.getContext() instanceof Activity) {
            this.currentActivity = (Activity) this.galnofenContext.getContext();
        }
    }

    /**
     * Looked up afresh on every event rather than held in a field.
     */
    private ActivityLifecycleCallback getCallback() {
        return services.getCallbackCenter().getCallback(
                ActivityLifecycleCallback.class,
                services.getCallbackCenter().getChannelManager().getDefaultChannel(),
                services.getCallbackCenter().getChannelManager().getSystemChannel());
    }

    /**
     * Basic activity lifecycle
     *
     * @param activity
     * @param savedInstanceState
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Only onCreate and onResume replace currentActivity; pause, stop and destroy leave it
        // pointing at the last activity recorded.
        this.currentActivity = activity;
        ActivityLifecycleCallback callback = getCallback();
        callback.onCreate(activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        ActivityLifecycleCallback callback = getCallback();
        callback.onStart(activity);
    }

    public void onResume(Activity activity) {
        this.currentActivity = activity;
        ActivityLifecycleCallback callback = getCallback();
        callback.onResume(activity);
    }

    public void onPause(Activity activity) {
        ActivityLifecycleCallback callback = getCallback();
        callback.onPause(activity);
    }

    public void onStop(Activity activity) {
        ActivityLifecycleCallback callback = getCallback();
        callback.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        ActivityLifecycleCallback callback = getCallback();
        callback.onDestroy(activity);
    }

    public void onRestart(Activity activity) {
        ActivityLifecycleCallback callback = getCallback();
        callback.onRestart(activity);
    }

    /**
     * When result is expected
     * 
     * @param activity
     * @param data
     * @param requestCode
     * @param resultCode
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        ActivityLifecycleCallback callback = getCallback();
        callback.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) {
        ActivityLifecycleCallback callback = getCallback();
        callback.onSaveInstanceState(outState);
    }

    /**
     * Null until an Activity context, onCreate or onResume supplies one.
     */
    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

}
