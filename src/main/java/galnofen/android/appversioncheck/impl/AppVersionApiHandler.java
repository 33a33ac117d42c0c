/*
 * Handles the "checkAppVersion" reply by building a NewAppVersion from the payload's "critical"
 * and "appStoreUrl" fields and delivering it to an AppVersionCallback. The constructor registers
 * the handler with the API registry and as a listener for callback changes. When a callback is
 * present, delivery is posted to the services handler. Otherwise the call is cached in a
 * BufferedProxy and replayed once an AppVersionCallback is added.
 */
package galnofen.android.appversioncheck.impl;

import java.io.Serializable;
import java.lang.reflect.Method;

import galnofen.android.appversioncheck.AppVersionCallback;
import galnofen.android.appversioncheck.NewAppVersion;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class AppVersionApiHandler extends BaseApiHandler implements ApiHandler, CallbackChangeCallback {
    private final static Logger logger = new Logger(AppVersionApiHandler.class);
    /**
     * Holds invocations of AppVersionCallback made before any such callback existed.
     */
    private BufferedProxy bufferedProxy = new BufferedProxy(AppVersionCallback.class);
    private GalnofenContext galnofenContext;
    private GalnofenServices galnofenServices;

    private static final String KEY_ISCRITICAL = "critical";
    private static final String KEY_APPSTOREURL = "appStoreUrl";

    /**
     * Initialize the App Version System
     * 
     * @param galnofenServices
     * @param galnofenContext
     */
    public AppVersionApiHandler(GalnofenServices galnofenServices, GalnofenContext galnofenContext) {
        this.galnofenServices = galnofenServices;
        this.galnofenContext = galnofenContext;

        // register to Galnofen
        this.galnofenServices.getApiHandlerRegistry().registerApiHandler(this);

        // subscribe for future callback
        galnofenServices.getCallbackCenter().addCallback(this);
    }

    @Override
    public void onCallbackAdd(GalnofenCallback callback) {
        if (callback instanceof AppVersionCallback) {
            // Replays the cached onNewAppVersionAvailable calls onto the newly added callback.
            bufferedProxy.flushToInstance(callback);
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback callback) {

    }

    @Override
    public String getApiMethod() {
        return "checkAppVersion";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        try {
            final JSONObject params = apiPayload.getApiParams().getParams();
            // A missing URL becomes "" and a missing flag false, so a bare payload still yields a
            // non-critical update.
            String appStoreUrl = params.optString(KEY_APPSTOREURL, "");
            boolean isCritical = params.optBoolean(KEY_ISCRITICAL, false);
            final NewAppVersion newAppVersion;
            newAppVersion = new NewAppVersion(isCritical, appStoreUrl);
            // Presence is checked now, but the callback is fetched again when the posted Runnable
            // runs.
            if (galnofenServices.getCallbackCenter().hasCallback(AppVersionCallback.class)) {
                galnofenServices.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppVersionCallback callback = galnofenServices.getCallbackCenter().getCallback(AppVersionCallback.class);
                        callback.onNewAppVersionAvailable(newAppVersion);
                    }
                });
            } else {
                // no callback registered yet; buffer the invocation until one is added
                try {
                    // The method is looked up by reflection so the proxy can replay it later;
                    // NewAppVersion is Serializable, which fits the args array.
                    Method method = AppVersionCallback.class.getMethod("onNewAppVersionAvailable", NewAppVersion.class);
                    Serializable[] args = {newAppVersion};
                    bufferedProxy.cacheInvocation(method, args);
                } catch (Exception e) {
                    logger.w(e);
                }
            }
        } catch (Exception e) {
            // Any failure, such as absent params, is logged at debug level and the reply is
            // dropped.
            logger.d(e);
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        // do nothing
    }
}
