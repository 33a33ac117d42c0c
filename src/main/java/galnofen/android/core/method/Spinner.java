package galnofen.android.core.method;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.core.ui.GalnofenActivityMetadata;
import galnofen.android.core.ui.GalnofenViewStyle;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

/**
 * Shows an indeterminate progress bar inside a translucent GalnofenActivity. One random id ties
 * together the callback registration, the activity that is started and cancelled, and the channel
 * used to find the dismiss handler.
 */
public class Spinner implements GalnofenActivity.GalnofenActivityCallback {
    private static final Logger LOGGER = new Logger(Spinner.class);

    /**
     * Store activity reference.
     */
    private final Activity activity;

    /**
     * Store a weak reference to callback center.
     */
    private final WeakReference<CallbackCenter> callbackCenterRef;

    /**
     * Listener notified when the spinner closes.
     */
    private SpinnerListener spinnerListener;

    private final String id;

    private View progressBar;

    public Spinner(WeakReference<CallbackCenter> callbackCenterRef,
            Activity activity, SpinnerListener spinnerListener) {

        this.spinnerListener = spinnerListener;
        this.callbackCenterRef = callbackCenterRef;
        this.activity = activity;
        // The same id is used by addCallback, GalnofenActivity.start, GalnofenActivity.cancel and
        // removeCallback, so it must not change after construction.
        this.id = UUIDGenerator.generateSecureUUID();

        // The callback center is held only weakly. If it has already been collected, this spinner
        // is never registered.
        if (callbackCenterRef.get() != null) {
            callbackCenterRef.get().addCallback(this, id);
        }
    }

    /**
     * start a translucent GalnofenActivity showing the progress bar
     * 
     */
    public void start() {
        try {
            // A non-null progressBar marks the spinner as started. Further start() calls do
            // nothing until dismiss() or a close callback sets it back to null.
            if (progressBar == null) {
                progressBar = Spinner.newProgressbar(activity, id);

                GalnofenViewStyle viewStyle = new GalnofenViewStyle();
                viewStyle.setDim("100%");
                viewStyle.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
                viewStyle.setExitAnimation(0);

                // the metadata.
                GalnofenActivityMetadata metadata = new GalnofenActivityMetadata(
                        viewStyle, progressBar, callbackCenterRef);

                // start an activity
                GalnofenActivity.start(metadata, id, activity);
                // Makes the new bar visible and brings it to the front right after the activity is
                // requested.
                show();
            } else {
                LOGGER.d("progress bar is started, subsequent start() ignored");
            }
        } catch (Exception e) {
            LOGGER.d(e);
        }
    }

    public void show() {
        try {
            if (progressBar != null) {
                // The view change is posted to the UI thread, so show() and hide() may be called
                // from any thread. The bar is taken now, as dismiss() may clear the field first.
                final View bar = progressBar;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        bar.setVisibility(View.VISIBLE);
                        bar.bringToFront();
                    }
                });
            } else {
                LOGGER.d("show() must be called after start()");
            }
        } catch (Exception e) {
            LOGGER.d(e);
        }
    }

    public void hide() {
        try {
            if (progressBar != null) {
                final View bar = progressBar;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        bar.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                LOGGER.d("hide() must be called after start()");
            }
        } catch (Exception e) {
            LOGGER.d(e);
        }
    }

    public void dismiss() {
        try {
            if (progressBar != null) {
                // Before cancelling the activity, the dismiss handler registered on this spinner's
                // channel is asked to dismiss. This step is skipped if the callback center has
                // been collected.
                if (callbackCenterRef.get() != null) {
                    DismissMethodHandler.DismissMethodHandlerCallback callback = (DismissMethodHandler.DismissMethodHandlerCallback) callbackCenterRef
                            .get()
                            .getCallback(
                                    DismissMethodHandler.DismissMethodHandlerCallback.class,
                                    callbackCenterRef.get()
                                            .getChannel(this.id));
                    callback.onRequestDismiss();
                }
                GalnofenActivity.cancel(this.id);
                // Clearing the bar lets start() run again.
                progressBar = null;
            } else {
                LOGGER.d("dismiss must be called after start()");
            }
        } catch (Exception e) {
            LOGGER.d(e);
        }
    }

    /**
     * Creates the progress bar view to show.
     * 
     * @param context
     * @param spinnerId
     */
    private static View newProgressbar(Context context, String spinnerId) {
        return new ProgressBar(context, null,
                android.R.attr.progressBarStyleLargeInverse);
    }

    @Override
    public void onGalnofenActivityDismiss(boolean isBackPressed) {
        // The view and the callback registration are released before the listener runs, with or
        // without a listener.
        this.clear();
        if (getSpinnerListener() != null) {
            getSpinnerListener().onSpinnerClose(isBackPressed);
        } else {
            LOGGER.d("can not get listener when activity is dismissed");
        }
    }

    @Override
    public void onGalnofenActivityFail(GalnofenException e) {
        // release everything
        this.clear();
        if (getSpinnerListener() != null) {
            // A failed activity is reported as a close the user did not cause.
            getSpinnerListener().onSpinnerClose(false);
        } else {
            LOGGER.d("can not get listener when activity is failed");
        }
    }

    public interface SpinnerListener {
        public void onSpinnerClose(boolean userInitiated);
    }

    private SpinnerListener getSpinnerListener() {
        return spinnerListener;
    }

    private void clear() {
        this.progressBar = null;

        if (callbackCenterRef.get() != null) {
            callbackCenterRef.get().removeCallback(this, id);
        }
    }
}
