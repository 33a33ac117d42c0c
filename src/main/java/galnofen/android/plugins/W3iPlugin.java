/*
 * Connects the NativeX monetization SDK to the host framework for three jobs: redeeming offer-wall
 * currency into product messages, fetching and showing ads as takeovers, and reporting app events
 * as PPA action codes. onResume opens an SDK session whose listener sets isActive, and isAvailable
 * returns true only after a session has succeeded; onDestroy releases the SDK and clears the flag.
 * loadTakeover fetches an ad through an AdEventObserver. The observer reports the load, then
 * either shows the ad or fails, and later forwards dismissal or failure to the request's callback.
 * Install referrals are passed straight to the SDK's referral receiver.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nativex.common.ReferralReceiver;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.communication.RedeemCurrencyData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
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

@Plugin(version = "2.1", preload = true)
public class W3iPlugin extends BasePlugin implements TakeoverPlugin, MessagesPlugin, InstallReferralPlugin,
galnofen.android.core.plugin.interfaces.Plugin, ActivityLifecycleCallback, AppEventCallback {

    private static final Logger log = new Logger(W3iPlugin.class);
    /**
     * When true, checkMessages does nothing.
     */
    private boolean ignoreMessage = false;
    /**
     * Set from the session callback's success flag and read by isAvailable and onDestroy.
     */
    private AtomicBoolean isActive = new AtomicBoolean(false);
    private SessionListener sessionListener = new SessionListener() {

        @Override
        public void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId) {
            // A failed session sets the flag to false, which makes isAvailable return false.
            isActive.set(success);
        }
    };

    @Override
    public void init() {
        // SDK logging follows the envars "debug" key and is off by default.
        MonetizationManager.enableLogging(getEnvars().optBoolean("debug", false));
    }

    @Override
    public void checkMessages() {
        if (!ignoreMessage) {
            // A new listener is installed on each call before redeemCurrency, so the redeem result
            // reaches this callback.
            CurrencyListenerBase callback = new CurrencyListenerV2() {

                @Override
                public void onRedeem(RedeemCurrencyData info) {
                    List<Balance> balances = info.getBalances();
                    if (balances != null) {
                        for (int i = 0; i < balances.size(); i++) {
                            // The target product comes from envars
                            // rewards.offerwall.defaultProductId, and each balance becomes a
                            // separate message for that same product. Without the id, every
                            // balance is only logged.
                            String productId = JsonHelper.traverse(getEnvars(), "rewards", "offerwall", "defaultProductId").asString(null);
                            if (productId != null) {
                                // The amount string is parsed as a float and rounded to the
                                // nearest int, so "2.5" gives 3 and "2.4" gives 2. A non-numeric
                                // amount throws out of the callback.
                                int amount = Math.round(Float.parseFloat(balances.get(i).getAmount()));
                                JSONObject msgData = ProductMessageFactory.createProductMessageJson(productId, amount, null, "w3i");
                                // Tagged with source "w3i" and dispatched through the host's
                                // message handler registry.
                                MessageRouter.routeMessage(msgData, getGalnofenServices().getMessageHandlerRegistry());

                                log.d("NativeX (W3i) point ok ... adding %d", amount);
                            } else {
                                log.d("NativeX (W3i): productId not found for reward");
                            }

                        }
                    }
                    log.d("NativeX (W3i): message received.");
                }
            };
            MonetizationManager.setCurrencyListener(callback);
            MonetizationManager.redeemCurrency();
            log.d("NativeX (W3i): message requested.");
        }

    }

    @Override
    public void loadTakeover(TakeoverRequest takeoverRequest) {
        try {
            // Only the "takeover" feature is supported; the request param is the ad placement
            // name.
            if (takeoverRequest.getFeature().equals("takeover")) {
                // A missing placement fails right away, without calling the SDK.
                if (TextUtils.isEmpty(takeoverRequest.getParam())) {
                    TakeoverException e = new TakeoverException("NativeX (W3i) : placement not provided for takeover");
                    takeoverRequest.getTakeoverEvent().addException(e);
                    takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
                } else {
                    // The observer carries the request so later SDK events can reach its callback.
                    AdEventObserver adEventObserver = new AdEventObserver(takeoverRequest);
                    MonetizationManager.fetchAd(takeoverRequest.getTakeoverEvent().getActivity(), takeoverRequest.getParam(), adEventObserver);
                }
            } else {
                TakeoverException e = new TakeoverException(String.format("Feature %s is not supported", takeoverRequest.getFeature()));
                takeoverRequest.getTakeoverEvent().addException(e);
                takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
            }

        } catch (Exception e) {
            // Any exception is wrapped and reported through the callback, so the caller sees a
            // takeover failure instead of a thrown exception.
            TakeoverException exception = new TakeoverException(e);
            takeoverRequest.getTakeoverEvent().addException(exception);
            takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), exception);
        }
    }

    private boolean shouldShowTakeover(TakeoverRequest takeoverRequest) {
        // The response's showBuiltInView flag decides whether this plugin shows the ad itself.
        return takeoverRequest.getTakeoverResponse().isShowBuiltInView();
    }

    public class AdEventObserver implements OnAdEventV2 {

        private TakeoverRequest takeoverRequest;

        public AdEventObserver(TakeoverRequest takeoverRequest) {
            this.takeoverRequest = takeoverRequest;
        }

        @Override
        public void onEvent(AdEvent event, AdInfo adInfo, String message) {
            log.d("w3i AdEvent " + message);
            switch (event) {
                // A fresh fetch and an already-fetched ad are handled the same way: load is
                // reported first, then the ad is shown. The same observer is passed to showAd, so
                // DISPLAYED and DISMISSED also arrive here.
                case ALREADY_FETCHED:
                case FETCHED:
                    log.d("Ad ready to be shown");
                    takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
                    if (shouldShowTakeover(takeoverRequest)) {
                        MonetizationManager.showAd(takeoverRequest.getTakeoverEvent().getActivity(), takeoverRequest.getParam(), this);
                    } else {
                        // Load has already been reported, so the callback receives a load followed
                        // by a failure.
                        TakeoverException e = new TakeoverException(String.format(
                                "Not showing %s takeover. " + "Reason: [takeoverResponse showBuiltInView] not called", "W3i"));
                        takeoverRequest.getTakeoverEvent().addException(e);
                        takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
                    }
                    break;
                case DISPLAYED:
                    log.d("Ad displayed");
                    break;
                case DISMISSED:
                    log.d("Ad dismissed");
                    takeoverRequest.getCallback().onTakeoverDismiss(takeoverRequest.getTakeoverEvent());
                    break;
                case ERROR:
                    // The SDK message is only logged above; the failure carries a fixed text.
                    takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), new TakeoverException("Takeover Fail"));
                    break;
                case NO_AD:
                    log.d("No Ad");
                    takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), new TakeoverException("No Ad can be shown"));
                    break;
                default:
                    break;
            }
        }
    } // AdEventObserver

    @Override
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        // Requires the "takeover" feature, network access and a successful session.
        return (takeoverRequest.getFeature().equals("takeover") && getGalnofenContext().isOnline() && isActive.get());
    }

    @Override
    public void onResume(Activity activity) {
        // A session is created on every resume using the envars appId, and pending currency is
        // then redeemed.
        MonetizationManager.createSession(getGalnofenContext().getContext(), getEnvars().optString("appId"), sessionListener);
        checkMessages();
    }

    @Override
    public void onDestroy(Activity activity) {
        // The SDK is released only when a session is active, so repeated destroys do nothing.
        if (isActive.get()) {
            MonetizationManager.release();
            isActive.set(false);
        }
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
        // A null feature defaults to "takeover", the only feature loadTakeover accepts.
        if (takeoverRequest.getFeature() == null) {
            takeoverRequest.setFeature("takeover");
        }
        return takeoverRequest;
    }

    @Override
    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        // Unlike isAvailable, this ignores the session flag and checks isEnabled instead.
        int available = getGalnofenContext().isOnline() && isEnabled() ? 1 : 0;
        return new TakeoverAvailability(available, false);
    }

    @Override
    public void onInstall(Context context, Intent intent) {
        new ReferralReceiver().onReceive(context, intent);
        log.d("NativeX (W3i): Install Referrer Success");
    }

    @Override
    public void onEvent(String eventName, Map<String, String> args, Activity activity) {
        int ppaCode;
        try {
            // If the event's mapped value is not an integer string, parseInt throws
            // NumberFormatException. That is logged as a missing mapping, and nothing is reported.
            ppaCode = getPpaCodes(eventName);
            log.d("NativeX (W3i) reportEvent %s.", ppaCode);
            MonetizationManager.actionTaken(ppaCode);
        } catch (NumberFormatException e) {
            log.w("NativeX (W3i) reportEvent key: %s mapping not found.", eventName);
        }
    }

    private int getPpaCodes(String key) {
        // Looks the event name up in the envars "ppa" object.
        return Integer.parseInt(new Mappings(getEnvars().optJSONObject("ppa")).map(key));
    }

}
