/*
 * Listener contract in the GalnofenCallback family; its single method takes no arguments, so it
 * signals only that a crash happened, without details.
 */
package galnofen.android.crashreport;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Told once, when it is added, that the previous session ended with an uncaught exception.
 */
@AsurClass
public interface CrashReportCallback extends GalnofenCallback {
    public void onPreviousSessionCrash();
}
