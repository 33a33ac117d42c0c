/*
 * Pins an activity's requested orientation to the one currently shown, and later restores the
 * earlier request. lockOrientation first saves the current requested orientation, then chooses
 * portrait, landscape or a reverse form from the display rotation and from whether the height
 * exceeds the width. unlockOrientation restores the saved value at most once per lock. The nested
 * callback locks as soon as it is constructed, forwards start, load, dismiss and fail to the
 * request's own callback, and unlocks after dismiss or fail.
 */
package galnofen.android.takeover.impl.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;

public class OrientationLocker {

    private Activity activity;
    /**
     * Every lockOrientation call overwrites this, so locking twice before an unlock saves the
     * already locked value, and that value is what gets restored.
     */
    private int originalOrientation;
    /**
     * Set by each lock and cleared by the first unlock, which keeps repeated unlocks from
     * re-applying the saved value.
     */
    private boolean locked;
    public OrientationLocker(Activity activity) {
        this.activity = activity;
    }

    public void saveOriginalOrientation() {
        originalOrientation = activity.getRequestedOrientation();
    }

    public void lockOrientation() {
        saveOriginalOrientation();
        locked = true;
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Example traces: ROTATION_90 with a display wider than tall requests landscape, while
        // ROTATION_90 with a taller display requests reverse portrait. ROTATION_0 simply follows
        // the current height-to-width shape.
        switch (activity.getWindowManager().getDefaultDisplay().getOrientation()) {
            case Surface.ROTATION_0:
                if (display.getHeight() > display.getWidth()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_90:
                if (display.getHeight() > display.getWidth()) {
                    activity.setRequestedOrientation(getReversePortrait());
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_180:
                if (display.getHeight() > display.getWidth()) {
                    activity.setRequestedOrientation(getReversePortrait());
                } else {
                    activity.setRequestedOrientation(getReverseLandscape());
                }
                break;
            case Surface.ROTATION_270:
                if (display.getHeight() > display.getWidth()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(getReverseLandscape());
                }
                break;
        }
    }

    public int getReverseLandscape() {
        // From GINGERBREAD on, the reverse landscape constant is returned; older API levels fall
        // back to plain landscape.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    public int getReversePortrait() {
        // From GINGERBREAD on, the reverse portrait constant is returned; older API levels fall
        // back to plain portrait.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Restores the stored orientation once per lock, so a later unlock does not undo a newer lock.
     */
    public void unlockOrientation() {
        if (locked) {
            locked = false;
            activity.setRequestedOrientation(originalOrientation);
        }
    }
    
    /**
     * Wraps a request's callback so that the orientation stays fixed while the takeover runs and
     * is restored when it is dismissed or fails.
     */
    public static class OrientationLockerTakeoverCallback implements TakeoverCallback {
        private TakeoverRequest takeoverRequest;
        private OrientationLocker orientationLocker;

        public OrientationLockerTakeoverCallback(TakeoverRequest takeoverRequest) {
            this.takeoverRequest = takeoverRequest;
            // Locking inside the constructor fixes the orientation the moment the wrapper is
            // created, and the request's event must already carry an activity.
            orientationLocker= new OrientationLocker(takeoverRequest.getTakeoverEvent().getActivity());
            orientationLocker.lockOrientation();
        }
        
        public void lockOrientation(){
            // This locks a second time, so the value saved for unlock becomes the orientation the
            // constructor had already locked.
            orientationLocker.lockOrientation();
        }

        @Override
        public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {
            takeoverRequest.getCallback().onTakeoverRequestStart(takeoverEvent);
        }

        /**
         * The end event is neither forwarded to the request's callback nor used to unlock.
         */
        @Override
        public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {

        }

        @Override
        public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
            takeoverRequest.getCallback().onTakeoverLoad(takeoverEvent, takeoverResponse);
        }

        @Override
        public void onTakeoverDismiss(TakeoverEvent takeoverEvent) {
            takeoverRequest.getCallback().onTakeoverDismiss(takeoverEvent);
            // The request's callback is notified first and the orientation is restored only
            // afterwards.
            orientationLocker.unlockOrientation();
        }

        @Override
        public void onTakeoverFail(TakeoverEvent takeoverEvent, TakeoverException takeoverException) {
            takeoverRequest.getCallback().onTakeoverFail(takeoverEvent, takeoverException);
            // A failure restores the orientation as a dismiss does, after notifying the request's
            // callback.
            orientationLocker.unlockOrientation();
        }
        
        public void unlock() {
        	// Lets a caller restore the orientation outside the dismiss and fail paths; a repeat
        	// call does nothing until the next lock.
        	orientationLocker.unlockOrientation();
        }
        
        @Override
        protected void finalize() throws Throwable {
        	// Unlocking again on collection covers the case where neither dismiss nor fail was
        	// delivered. After one of them the unlock does nothing.
        	orientationLocker.unlockOrientation();
        	super.finalize();
        }
    }

}
