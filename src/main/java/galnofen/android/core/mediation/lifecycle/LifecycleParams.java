/*
 * Contract for lifecycle parameters that expose the Activity they concern.
 */
package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;

public interface LifecycleParams {
    public Activity getActivity();
}
