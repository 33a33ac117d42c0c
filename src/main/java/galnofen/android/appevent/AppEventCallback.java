/*
 * A GalnofenCallback with one method. Arguments arrive as a string-to-string map, so listeners
 * receive every value already as text.
 */
package galnofen.android.appevent;

import android.app.Activity;

import java.util.Map;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told of each event the game or a module reports through AppEventModule.
 */
public interface AppEventCallback extends GalnofenCallback {
    public void onEvent(String eventName, Map<String, String> args, Activity activity);
}
