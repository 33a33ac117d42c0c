/*
 * Connects to Tapjoy at init with the appId and appSecret envars, then serves two takeover
 * features. "offerwall" opens the offer wall right after load; "takeover" sends a Tapjoy event
 * whose name comes from the "events" mapping, then the request param, then the event name. The
 * connect result lands in isTapjoyConnect, which gates isAvailable, appResume and appPause; a
 * successful connect also starts a points poll. checkMessages reads the point balance, spends all
 * of it and routes a product message for the configured default product, and checkingPoints keeps
 * polls from overlapping. Shown requests wait in takeoverRequests until onResume or
 * contentDidDisappear dismisses them.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;
import galnofen.android.virtualstore.impl.message.ProductMessageFactory;

import org.json.JSONObject;

@Plugin(version = "2.5", ensureExist = "com.tapjoy.TapjoyConnect", preload = true)
public class TapjoyPlugin extends BasePlugin implements TakeoverPlugin, MessagesPlugin, AppEventCallback, galnofen.android.core.plugin.interfaces.Plugin, ActivityLifecycleCallback,
        TapjoyConnectNotifier {
    /**
     * Envar flag; when true, the connect flags ask Tapjoy to enable its logging.
     */
    private static final String		KEY_DEBUG		= "debug";
    private static final String		KEY_VIDEO		= "video";
    private static final String		KEY_VIDEO_COUNT	= "videoCount";
    private static final String		KEY_VIDEO_CACHECOUNT	= "cacheCount";
    private static Logger			log				= new Logger(TapjoyPlugin.class);
    /**
     * While true, checkMessages starts no poll.
     */
    private boolean					ignoreMessage 	= false;
    /**
     * Set when a getTapPoints poll starts and cleared by the proxy's failure callbacks, its
     * zero-balance branch and its spend response, so calls from connectSuccess and onResume are
     * skipped while a poll is open.
     */
    private boolean					checkingPoints	= false;

    /**
     * Requests whose content was shown. The next onResume sends each one onTakeoverDismiss and
     * clears the list, so coming back to the activity counts as closing the ad; an event request
     * whose content disappears first is dismissed then and leaves the list.
     */
    private ArrayList<TakeoverRequest> takeoverRequests = new ArrayList<TakeoverRequest>();

    /**
     * False until connectSuccess runs, so before connecting isAvailable reports false and
     * pause/resume are not forwarded to Tapjoy.
     */
    private AtomicBoolean isTapjoyConnect = new AtomicBoolean(false);

    /**
     * Overwritten from envars on every takeover send and read by every proxy, so the latest send's
     * value decides how an earlier event still in flight is handled; the branches test "false",
     * "half" and "full".
     */
    private String preload = "false";

    /**
     * Throws unless both credentials are non-empty; a missing key fails the same way, because
     * optString falls back to an empty string. Connecting is asynchronous and reports back through
     * connectSuccess or connectFail on this object.
     */
    @Override
    public void init() {
        String appid = getEnvars().optString("appId");
        String appSecret = getEnvars().optString("appSecret");
        if (appid.equals("") || appSecret.equals("")) {
            throw new RuntimeException("[TapjoyPlugin]Parse Envars Error");
        }

        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        if (getEnvars().optBoolean(KEY_DEBUG, false)) {
            connectFlags.put("enable_logging", "true");
        }
        // Disable Advertising ID if the following metadata is not found.
        try {
            PackageManager pm = getGalnofenContext().getContext().getPackageManager();
            ApplicationInfo ai;
            ai = pm.getApplicationInfo(getGalnofenContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // An app with no meta-data has a null bundle, so both a missing bundle and a missing
            // Play services version key turn the advertising ID check off.
            if (bundle == null || !bundle.containsKey("com.google.android.gms.version")) {
                connectFlags.put("disable_advertising_id_check", "true");
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.w(e);
        }
        TapjoyConnect.requestTapjoyConnect(getGalnofenContext().getContext().getApplicationContext(), appid, appSecret, connectFlags, this);
    }

    /**
     * The feature must be non-null, which setDefaultValues ensures; a null feature would throw
     * NullPointerException here.
     */
    @Override
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        return (takeoverRequest.getFeature().equals("takeover") || takeoverRequest.getFeature().equals("offerwall"))
                && getGalnofenContext().isOnline() && isTapjoyConnect.get();
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {

        if (takeoverRequest.getFeature() == null) {
            takeoverRequest.setFeature("takeover");
        }
        return takeoverRequest;
    }

    /**
     * Unlike isAvailable, this checks neither the feature nor the Tapjoy connection: it reports 1
     * when online and enabled, otherwise 0.
     */
    @Override
    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        boolean available = getGalnofenContext().isOnline() && isEnabled();
        return new TakeoverAvailability(available ? 1 : 0, false);
    }

    @Override
    public void loadTakeover(TakeoverRequest takeoverRequest) {
        // The load callback runs before the check, so its handler can ask for the built-in view
        // that shouldShowTakeover then reads.
        if (takeoverRequest.getFeature().equals("offerwall")) {
            takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
            if (shouldShowTakeover(takeoverRequest)) {
                TapjoyConnect.getTapjoyConnectInstance().showOffers();
                // Queued so the next onResume, when the user returns from the offer wall, reports
                // the dismissal.
                takeoverRequests.add(takeoverRequest);
            } else {
                takeoverRequest.getCallback().onTakeoverFail(
                        takeoverRequest.getTakeoverEvent(),
                        new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called",
                                "Tapjoy")));
            }
        } else if (takeoverRequest.getFeature().equals("takeover")) {

            // Fallback order: the mapped name, then the request param, then the raw event name;
            // with no mapping and no param, the event name is sent as it is.
            Mappings jsonMapper = new Mappings(getEnvars().optJSONObject("events"));
            String tjevent = jsonMapper.map(takeoverRequest.getTakeoverEvent().getEvent());

            if (tjevent == null) {
                tjevent = takeoverRequest.getParam();
                if (tjevent == null) {
                    tjevent = takeoverRequest.getTakeoverEvent().getEvent();
                }
            }
            // A null or empty name fails the request without contacting Tapjoy.
            if (tjevent != null && tjevent.length() > 0) {
                TJEvent event = new TJEvent(getGalnofenContext().getContext(), tjevent, null, new TapjoyFullScreenAdDelegateProxy(takeoverRequest));
                // Auto-present is off so that the proxy shows the content only after
                // onTakeoverLoad and the built-in view check.
                event.enableAutoPresent(false);

                preload = getEnvars().optString("preload", "false");

                // Any value other than "false" enables preload, but contentIsReady only shows
                // content for "half" or "full"; a value such as "true" preloads yet shows nothing.
                if (preload.equalsIgnoreCase("false")) {
                    event.enablePreload(false);
                } else {
                    event.enablePreload(true);
                }

                // The outcome arrives through the TapjoyFullScreenAdDelegateProxy bound to this
                // request.
                event.send();
            } else {
                takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), new TakeoverException("Tapjoy: No event defined "));
            }

        } else {
            // The exception is recorded on the event and also passed to the fail callback.
            TakeoverException e = new TakeoverException(String.format("Feature %s is not supported", takeoverRequest.getFeature()));
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
        }
    }

    /**
     * Meaningful only after onTakeoverLoad, whose handler sets the response's built-in view
     * choice.
     */
    private boolean shouldShowTakeover(TakeoverRequest takeoverRequest) {
        return takeoverRequest.getTakeoverResponse().isShowBuiltInView();
    }

    @Override
    public void checkMessages() {
        // poll for points awarded
        if (!ignoreMessage && !checkingPoints) {
            // The flag is raised after the call returns; the proxy callbacks lower it when the
            // poll ends.
            TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyPointsDelegateProxy());
            checkingPoints = true;
        }
    }

    /**
     * One instance serves a single poll: getUpdatePoints spends the whole balance with this as the
     * notifier, and getSpendPointsResponse then credits the amount.
     */
    public class TapjoyPointsDelegateProxy implements TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyAwardPointsNotifier {

        /**
         * Amount asked for in the spend; it stays 0 until then, so a repeated balance callback on
         * the same proxy cannot start a second spend.
         */
        private int	points	= 0;

        @Override
        public void getAwardPointsResponse(String currencyName, int pointTotal) {
            log.d("Got %d tapjoy points", pointTotal);
        }

        @Override
        public void getAwardPointsResponseFailed(String error) {
            log.d("Tapjoy get award points failed:" + error);
            checkingPoints = false;
        }

        @Override
        public void getUpdatePoints(String currencyName, int pointTotal) {
            log.d("%d tapjoy points is to be spent", pointTotal);
            // With a balance of 50, all 50 are spent, points becomes 50, and the poll stays open
            // until the spend response arrives; a balance of 0 closes the poll here.
            if (pointTotal > 0 && points == 0) {
                // spend the points!
                TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, this);
                points = pointTotal;
            } else {
                log.d("0 tapjoy point ... ignore");
                checkingPoints = false;
            }
        }

        @Override
        public void getUpdatePointsFailed(String error) {
            checkingPoints = false;
            log.d("[TapjoyPlugin]OnMessagesFailed:" + error);
        }

        @Override
        public void getSpendPointsResponse(String currencyName, int pointTotal) {
            log.d("tapjoy point ok ... adding %d", points);
            String productId = JsonHelper.traverse(getEnvars(), "rewards", "offerwall", "defaultProductId").asString(null);
            // With no rewards.offerwall.defaultProductId configured, the points have still been
            // spent, but no message is routed.
            if (productId != null) {
                JSONObject msgData = ProductMessageFactory.createProductMessageJson(productId, points, null, "tapjoy");
                MessageRouter.routeMessage(msgData, getGalnofenServices().getMessageHandlerRegistry());
            } else {
                log.d("productId not found");
            }
            checkingPoints = false;
        }

        @Override
        public void getSpendPointsResponseFailed(String error) {
            log.d("[TapjoyPlugin]OnMessagesFailed:" + error);
            checkingPoints = false;
        }

    }

    /**
     * Created once per sent TJEvent and bound to that event's request; it reads the shared preload
     * field and queues shown requests in takeoverRequests.
     */
    public class TapjoyFullScreenAdDelegateProxy implements TJEventCallback {

        private TakeoverRequest proxyTakeoverRequest;

        public TapjoyFullScreenAdDelegateProxy(TakeoverRequest takeoverRequest) {
            proxyTakeoverRequest = takeoverRequest;
        }

        @Override
        public void sendEventCompleted(TJEvent event, boolean contentAvailable) {
            log.d("Tapjoy : Event sent");
            // In preload modes, loading and showing of available content are left to
            // contentIsReady.
            if (preload.equalsIgnoreCase("false")) {
                if (contentAvailable) {
                    try {
                        proxyTakeoverRequest.getCallback().onTakeoverLoad(proxyTakeoverRequest.getTakeoverEvent(), proxyTakeoverRequest.getTakeoverResponse());
                        if (shouldShowTakeover(proxyTakeoverRequest)) {
                            event.showContent();
                            takeoverRequests.add(proxyTakeoverRequest);
                        } else {
                            TakeoverException e = new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called",
                                    "Tapjoy"));
                            proxyTakeoverRequest.getTakeoverEvent().addException(e);
                            proxyTakeoverRequest.getCallback().onTakeoverFail(proxyTakeoverRequest.getTakeoverEvent(), e);
                        }
                    } catch (Exception e) {
                        log.d(e);
                    }
                } else {
                    TakeoverException e = new TakeoverException("Tapjoy : No ad can be shown.");
                    proxyTakeoverRequest.getTakeoverEvent().addException(e);
                    proxyTakeoverRequest.getCallback().onTakeoverFail(proxyTakeoverRequest.getTakeoverEvent(), e);
                }
            } else if (!contentAvailable) {
                // With no content, contentIsReady never follows, so preload modes fail here too.
                TakeoverException e = new TakeoverException("Tapjoy : No ad can be shown.");
                proxyTakeoverRequest.getTakeoverEvent().addException(e);
                proxyTakeoverRequest.getCallback().onTakeoverFail(proxyTakeoverRequest.getTakeoverEvent(), e);
            }
        }

        @Override
        public void sendEventFail(TJEvent event, TJError error) {
            log.d("Tapjoy : Fail sending the event " + error.code + ": " + error.message);

            TakeoverException e = new TakeoverException("Tapjoy send event fail: " + error.code + " " + error.message);
            proxyTakeoverRequest.getTakeoverEvent().addException(e);
            proxyTakeoverRequest.getCallback().onTakeoverFail(proxyTakeoverRequest.getTakeoverEvent(), e);
        }

        @Override
        public void contentIsReady(TJEvent event, int status) {
            boolean ok = false;

            if (preload.equalsIgnoreCase("half") && status == 1) {
                ok = true;
            } else if (preload.equalsIgnoreCase("full") && status == 2) {
                ok = true;
            }

            if (ok) {
                try {
                    proxyTakeoverRequest.getCallback().onTakeoverLoad(proxyTakeoverRequest.getTakeoverEvent(), proxyTakeoverRequest.getTakeoverResponse());

                    if (shouldShowTakeover(proxyTakeoverRequest)) {
                        event.showContent();
                        takeoverRequests.add(proxyTakeoverRequest);
                    } else {
                        TakeoverException e = new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called",
                                "Tapjoy"));
                        proxyTakeoverRequest.getTakeoverEvent().addException(e);
                        proxyTakeoverRequest.getCallback().onTakeoverFail(proxyTakeoverRequest.getTakeoverEvent(), e);
                    }
                } catch (Exception e) {
                    log.d(e);
                }
            }

        }

        @Override
        public void contentDidShow(TJEvent event) {
            log.d("Tapjoy : Ad shown");
        }

        @Override
        public void contentDidDisappear(TJEvent event) {
            log.d("Tapjoy : Ad disappear");
            // Only a request onResume has not dismissed yet is dismissed here, and it leaves the
            // list so onResume does not dismiss it again.
            if (takeoverRequests.remove(proxyTakeoverRequest)) {
                proxyTakeoverRequest.getCallback().onTakeoverDismiss(proxyTakeoverRequest.getTakeoverEvent());
            }
        }

        @Override
        public void didRequestAction(TJEvent event, TJEventRequest request) {
        }

    }

    /**
     * An app event is reported to Tapjoy only when the "ppa" envars map its key to an action code;
     * an unmapped key just logs a warning.
     */
    @Override
    public void onEvent(String eventKey, Map<String, String> eventData, Activity context) {
        String tapjoyCode = this.getPpaCodes(eventKey);
        if (tapjoyCode != null) {
            log.d("tapjoy reportEvent %s.", tapjoyCode);
            TapjoyConnect.getTapjoyConnectInstance().actionComplete(tapjoyCode);
        } else {
            log.w("tapjoy reportEvent key: %s mapping not found.", eventKey);
        }
    }

    /**
     * Builds a new mapping from the "ppa" envars on every call, so it always reflects the current
     * envars.
     */
    private String getPpaCodes(final String key) {
        return (new Mappings(getEnvars().optJSONObject("ppa"))).map(key);
    }

    /**
     * The flag is set before polling, so availability and pause/resume forwarding turn on at the
     * same moment the first points check starts.
     */
    @Override
    public void connectSuccess() {
        isTapjoyConnect.set(true);
        checkMessages();
    }

    /**
     * Keeps the plugin unavailable.
     */
    @Override
    public void connectFail() {
        isTapjoyConnect.set(false);
    }

    /**
     * Dismissing the queued requests here treats any return to the activity as closing whatever
     * was shown.
     */
    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        if (isTapjoyConnect.get()) {
            TapjoyConnect.getTapjoyConnectInstance().appResume();
        }
        if (takeoverRequests.size() != 0) {
            log.d("[ dismiss detection ] should dismiss");
            // Each queued request is dismissed once, and the list is then cleared so a later
            // resume does not repeat it.
            for (int i = 0; i < takeoverRequests.size(); i++) {
                takeoverRequests.get(i).getCallback().onTakeoverDismiss(takeoverRequests.get(i).getTakeoverEvent());
            }
            takeoverRequests.clear();
        } else {
            log.d("[ dismiss detection ] no takeoverRequest");
        }
        // Polls on every resume, for example to pick up points earned in the offer wall.
        checkMessages();
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        if (isTapjoyConnect.get()) {
            TapjoyConnect.getTapjoyConnectInstance().appPause();
        }
    }
}
