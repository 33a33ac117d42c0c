/*
 * Forwards each reported event to the callback registered for AppEventCallback on the system
 * channel. The Galnofen instance given to boot is kept and used on every report. report therefore
 * needs boot to have run first, or the field is still null.
 */
package galnofen.android.extensions;

import android.app.Activity;

import java.util.Map;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.core.exception.ModuleNotFoundException;

/**
 * The game and the other modules report events here; each AppEventCallback plugin on the system
 * channel is told.
 */
public class AppEventModule implements galnofen.android.core.module.Module {

    private Galnofen galnofen;

    @Override
    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
    }

    public static AppEventModule getModule() throws ModuleNotFoundException {
        try {
            // A module of another type under this key surfaces as ModuleNotFoundException rather
            // than ClassCastException.
            return (AppEventModule) Galnofen.getInstance().getModule(AppEventModule.class);
        } catch (ClassCastException e) {
            throw new ModuleNotFoundException(e);
        }
    }

    public void report(String eventName, Map<String, String> params, Activity activity) {
        AppEventCallback callback = galnofen.getGalnofenServices().getCallbackCenter().getCallbackOnSystemChannel(AppEventCallback.class);
        callback.onEvent(eventName, params, activity);
    }
}
