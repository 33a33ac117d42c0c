package galnofen.android.optout;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Callback interface to observe opt-out setting changes.
 */
@AsurClass
public interface OptOutChangeCallback extends GalnofenCallback {

    /**
     * Triggered when one of opt out setting changed.
     */
    public void onOptOutChange();
}
