/*
 * A view cannot travel in an Intent, so start parks the metadata in a static map under an id and
 * the new activity looks it up in onCreate. Further static maps track the live instance of each id
 * and any cancel that arrives before the activity exists, so cancel works in either order. Once
 * up, the activity registers on the id's channel to receive dismiss and style requests. The closed
 * flag lets at most one dismiss or failure callback go out.
 */
package galnofen.android.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.method.DismissMethodHandler;
import galnofen.android.core.method.SetStyleMethodHandler;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * The translucent screen that shows a view handed over by id (the loading spinner, a web view
 * takeover). Dismiss and setStyle requests on channel id close or restyle it; it reports a close
 * (by back press or request) and a failure as GalnofenActivityCallback on channel id.
 */
public class GalnofenActivity extends Activity implements DismissMethodHandler.DismissMethodHandlerCallback,
        SetStyleMethodHandler.SetStyleMethoedHandlerCallback {
    private static final Logger LOGGER = new Logger(GalnofenActivity.class);
    private static final String EXTRA_ID = "galnofen.android.core.ui.GalnofenActivity.id";
    /**
     * Holds the metadata that is waiting for, or in use by, the activity of each id; cancel and
     * onDestroy remove it.
     */
    private static final Map<String, GalnofenActivityMetadata> METADATA = new ConcurrentHashMap<String, GalnofenActivityMetadata>();
    /**
     * Maps each id to its running activity, so the static cancel can reach that activity and
     * finish it.
     */
    private static final Map<String, GalnofenActivity> LIVE = new ConcurrentHashMap<String, GalnofenActivity>();
    /**
     * Ids cancelled before their activity was created; onCreate consumes the mark and finishes at
     * once.
     */
    private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();

    private String id;
    private GalnofenActivityMetadata metadata;
    private boolean closed;

    /**
     * Keeps the metadata under id and starts the screen; the view cannot travel in the Intent.
     */
    public static void start(GalnofenActivityMetadata metadata, String id, Activity from) {
        METADATA.put(id, metadata);
        // Clears a stale cancel left by an earlier use of the same id; otherwise that cancel would
        // close this new screen at once.
        CANCELLED.remove(id);
        from.startActivity(new Intent(from, GalnofenActivity.class).putExtra(EXTRA_ID, id));
    }

    /**
     * Closes the screen for id without a callback, or, when it is not up yet, keeps it from
     * showing.
     */
    public static void cancel(String id) {
        METADATA.remove(id);
        GalnofenActivity activity = LIVE.get(id);
        if (activity != null) {
            // Setting closed first keeps the close path from sending a dismiss callback for this
            // finish.
            activity.closed = true;
            activity.finish();
        } else {
            CANCELLED.add(id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        id = getIntent().getStringExtra(EXTRA_ID);
        metadata = id == null ? null : METADATA.get(id);
        // The theme has to be applied before super.onCreate creates the window; a theme of 0
        // leaves the activity's own theme.
        if (metadata != null && metadata.getStyle().getTheme() != 0) {
            setTheme(metadata.getStyle().getTheme());
        }
        super.onCreate(savedInstanceState);
        // A missing extra or metadata, a cancelled id, or a callback center that has already been
        // collected all finish the screen here without any callback.
        if (id == null || CANCELLED.remove(id) || metadata == null || metadata.getCallbackCenter() == null) {
            closed = true;
            finish();
            return;
        }
        LIVE.put(id, this);
        // Registering on the id lets the dismiss and setStyle handlers on that channel reach this
        // instance.
        metadata.getCallbackCenter().addCallback(this, id);
        try {
            applyStyle();
        } catch (Exception e) {
            LOGGER.d(e);
            closed = true;
            finish();
            getCallback().onGalnofenActivityFail(new GalnofenException(e));
        }
    }

    private void applyStyle() {
        GalnofenViewStyle style = metadata.getStyle();
        View view = metadata.getView();
        // A view can have only one parent. It is detached first because every restyle adds it
        // again, directly or inside a new ScrollView.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        View content = view;
        if (style.isScrollable()) {
            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(view);
            content = scrollView;
        }
        setContentView(content);
        // On a 1080x1920 screen "80%" gives an 864x1536 window, and "100%" or more fills the
        // screen. Any other value is "WxH" in dp, so "320x50" at density 2 gives 640x100 pixels.
        String dim = style.getDim().trim();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (dim.endsWith("%")) {
            int percent = Integer.parseInt(dim.substring(0, dim.length() - 1).trim());
            getWindow().setLayout(percent >= 100 ? ViewGroup.LayoutParams.MATCH_PARENT : metrics.widthPixels * percent / 100,
                    percent >= 100 ? ViewGroup.LayoutParams.MATCH_PARENT : metrics.heightPixels * percent / 100);
        } else {
            Dimension size = new Dimension(dim);
            getWindow().setLayout((int) (size.getWidth() * metrics.density), (int) (size.getHeight() * metrics.density));
        }
    }

    private GalnofenActivityCallback getCallback() {
        CallbackCenter callbackCenter = metadata.getCallbackCenter();
        return callbackCenter.getCallback(GalnofenActivityCallback.class, callbackCenter.getChannel(id));
    }

    private void close(boolean isBackPressed) {
        // Back press and a dismiss request can both arrive; only the first one finishes the screen
        // and reports.
        if (!closed) {
            closed = true;
            finish();
            // Takes effect only right after finish; an exit animation of 0 means none.
            overridePendingTransition(0, metadata.getStyle().getExitAnimation());
            getCallback().onGalnofenActivityDismiss(isBackPressed);
        }
    }

    @Override
    public void onBackPressed() {
        close(true);
    }

    @Override
    public void onRequestDismiss() {
        close(false);
    }

    @Override
    public void onRequestUpdateStyle(final JSONObject style) {
        // The restyle touches views, which Android allows only on the UI thread, so it is posted
        // there whatever thread the request came on.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    metadata.getStyle().update(style);
                    applyStyle();
                } catch (Exception e) {
                    LOGGER.d(e);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cleans up only while this instance still owns the id. An older instance destroyed after
        // a newer one started with the same id leaves the newer one's entries alone.
        if (id != null && LIVE.get(id) == this) {
            LIVE.remove(id);
            METADATA.remove(id);
            if (metadata.getCallbackCenter() != null) {
                metadata.getCallbackCenter().removeCallback(this, id);
            }
        }
        super.onDestroy();
    }

    public interface GalnofenActivityCallback extends GalnofenCallback {
        void onGalnofenActivityDismiss(boolean isBackPressed);

        void onGalnofenActivityFail(GalnofenException e);
    }
}
