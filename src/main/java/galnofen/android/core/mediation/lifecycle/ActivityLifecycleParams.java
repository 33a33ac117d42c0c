/*
 * Holds the Activity passed in at construction and returns it through the LifecycleParams accessor
 * for the object's whole lifetime.
 */
package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;

public class ActivityLifecycleParams implements LifecycleParams {
    private final Activity activity;

    public ActivityLifecycleParams(Activity activity) {
        this.activity = activity;
    }
    
    public Activity getActivity() {
        return this.activity;
    }
}
