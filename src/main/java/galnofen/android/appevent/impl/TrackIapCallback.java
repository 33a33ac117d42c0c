/*
 * Purchase steps carry a TrackIapInfo. Restore request carries nothing. Failures and restore
 * completion carry plain string maps, so any structure in those details arrives as text.
 */
package galnofen.android.appevent.impl;

import java.util.HashMap;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told of the steps of a store purchase or restore, for plugins that track in-app purchases.
 */
public interface TrackIapCallback extends GalnofenCallback {
    public void onPurchaseEventRequest(TrackIapInfo trackIapInfo);

    public void onPurchaseEventComplete(TrackIapInfo trackIapInfo);

    public void onPurchaseEventCancel(TrackIapInfo trackIapInfo);

    public void onPurchaseEventFail(TrackIapInfo trackIapInfo, HashMap<String, String> error);

    public void onRestoreEventRequest();

    public void onRestoreEventComplete(HashMap<String, String> params);

    public void onRestoreEventFail(HashMap<String, String> error);
}
