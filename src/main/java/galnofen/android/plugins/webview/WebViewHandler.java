/*
 * Registers itself on the callback center under the takeover id from load until the takeover ends.
 * It unregisters on every ending: a failure, dismissal of the built-in activity, or the custom
 * view's own dismiss or fail handler. API replies are posted to the main looper before show runs,
 * because the WebView is built there. The TakeoverCallback field starts as the request's callback.
 * It is swapped for an orientation-locking callback when the built-in view is shown, so later
 * failures and dismissals go through that one.
 */
package galnofen.android.plugins.webview;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.method.DismissMethodHandler;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.core.ui.GalnofenActivityMetadata;
import galnofen.android.core.ui.GalnofenWebViewConfiguration;
import galnofen.android.downloadmanager.DownloadManager;
import galnofen.android.plugins.WebviewPlugin;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.util.OrientationLocker;
import galnofen.android.util.LinkHanlder;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Runs one web view takeover: gets the page (the configured URL, or the URL the back-end method
 * answers with for this takeover id), loads it in a WebView whose links go through LinkHanlder,
 * offers it to the app in onTakeoverLoad and, when the built-in view is chosen, shows it in
 * GalnofenActivity. Everything it hears is on the takeover's channel.
 */
public class WebViewHandler implements WebviewPlugin.WebViewApiHandlerCallback, GalnofenActivity.GalnofenActivityCallback,
        DismissMethodHandler.DismissMethodHandlerCallback {
    private static final Logger log = new Logger(WebViewHandler.class);

    /**
     * The source of the takeover id, the event and its activity, and the response object handed to
     * the app.
     */
    private final TakeoverRequest request;
    private final GalnofenWebViewConfiguration config;
    private final CallbackCenter callbackCenter;
    private final ApiManager apiManager;
    private final MethodHandlerRegistry methodHandlerRegistry;
    /**
     * Used both as the channel name for callbackCenter registration and as the takeover id sent to
     * the API method and the link handlers.
     */
    private final String id;
    /**
     * Not final: show replaces it once the built-in view starts, and fail and
     * onGalnofenActivityDismiss use whichever callback is current.
     */
    private TakeoverCallback callback;

    public WebViewHandler(TakeoverRequest request, GalnofenWebViewConfiguration config, CallbackCenter callbackCenter, ApiManager apiManager,
            MethodHandlerRegistry methodHandlerRegistry, DownloadManager downloadManager) {
        this.request = request;
        this.config = config;
        this.callbackCenter = callbackCenter;
        this.apiManager = apiManager;
        this.methodHandlerRegistry = methodHandlerRegistry;
        this.id = request.getTakeoverId();
        this.callback = request.getCallback();
    }

    public void load() {
        // Registration on the id channel comes before execute, so this object is already listening
        // when the API reply is reported.
        callbackCenter.addCallback(this, id);
        if (config.shouldUseApiMethod()) {
            try {
                // The request body is {"takeoverId": id}; the reply must carry a non-empty "url".
                // An exception while sending fails the takeover at once.
                apiManager.execute(config.getMethod(), new JSONObject().put("takeoverId", id));
            } catch (Exception e) {
                fail(new TakeoverException(TakeoverException.WEBVIEW_API_FAIL, e));
            }
        } else {
            show(config.getUrl());
        }
    }

    @Override
    public void onApiResponse(Api api, ApiPayload apiPayload) {
        // A null or empty url is turned into WEBVIEW_API_RESOURCES_MISSING on the main thread
        // rather than shown.
        final String url = apiPayload.getApiParams().getParamAsString("url");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (url == null || url.length() == 0) {
                    fail(new TakeoverException(TakeoverException.WEBVIEW_API_RESOURCES_MISSING));
                } else {
                    show(url);
                }
            }
        });
    }

    @Override
    public void onApiFailed(Api api, ApiPayload apiPayload) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                fail(new TakeoverException(TakeoverException.WEBVIEW_API_FAIL));
            }
        });
    }

    private void show(String url) {
        // Any exception while building or offering the view, including one thrown from the app's
        // onTakeoverLoad, fails the takeover through the catch below.
        try {
            Activity activity = request.getTakeoverEvent().getActivity();
            WebView webView = new WebView(activity);
            // JavaScript is on, so page scripts run in the takeover.
            webView.getSettings().setJavaScriptEnabled(true);
            // The handlers are nested as Hmi around Web around External, and the innermost one
            // gets null as its first argument. The callback center is held through a weak
            // reference.
            final LinkHanlder.AbstractLinkHandler links = new LinkHanlder.HmiLinkHandler(
                    new LinkHanlder.WebLinkHandler(new LinkHanlder.ExternalLinkHandler(null, activity, id, config.isNoHistory(),
                            new WeakReference<CallbackCenter>(callbackCenter))),
                    config.shouldCheckHost(), config.isUseMethodInvocation(), id, methodHandlerRegistry);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String link) {
                    try {
                        // The current page's host is passed alongside the link, or null before any
                        // page has loaded. Returning true stops the WebView from loading the link
                        // itself.
                        return links.handle(link, view.getUrl() == null ? null : Uri.parse(view.getUrl()).getHost());
                    } catch (GalnofenException e) {
                        log.d(e);
                        // A handler error still returns true, so the WebView never loads a link
                        // whose handling failed.
                        return true;
                    }
                }
            });
            // Loading starts before the app sees the view, so the page may already be loading when
            // onTakeoverLoad runs.
            webView.loadUrl(url);

            TakeoverResponse response = request.getTakeoverResponse();
            response.setCustomView(webView);
            // Whichever way a custom view ends, this handler is unregistered from the takeover's
            // channel.
            Runnable release = new Runnable() {
                public void run() {
                    callbackCenter.removeCallback(WebViewHandler.this, id);
                }
            };
            response.setOnCustomViewDismissHandler(release);
            response.setOnCustomViewFailHandler(release);
            // After this call, a request for the built-in view starts GalnofenActivity. Otherwise
            // the response must still be WAITING, with the app keeping the custom view, or the
            // takeover fails with NOT_SHOW_BUILTINVIEW naming the plugin.
            callback.onTakeoverLoad(request.getTakeoverEvent(), response);
            if (response.isShowBuiltInView()) {
                // Swapped before the activity starts, so that its later dismiss or failure is
                // reported through the orientation-locking callback.
                callback = new OrientationLocker.OrientationLockerTakeoverCallback(request);
                // The activity receives the same WebView and a weak reference to the callback
                // center, under this takeover's id.
                GalnofenActivity.start(new GalnofenActivityMetadata(config.getGalnofenViewStyle(), webView,
                        new WeakReference<CallbackCenter>(callbackCenter)), id, activity);
            } else if (response.getTakeoverState() != TakeoverResponse.State.WAITING) {
                fail(new TakeoverException(String.format(TakeoverException.NOT_SHOW_BUILTINVIEW, request.getPlugin())));
            }
        } catch (Exception e) {
            log.d(e);
            fail(new TakeoverException(e));
        }
    }

    /**
     * Unregisters first, then records the exception on the event and tells the current callback.
     * The same sequence serves API, view and activity failures.
     */
    private void fail(TakeoverException e) {
        callbackCenter.removeCallback(this, id);
        request.getTakeoverEvent().addException(e);
        callback.onTakeoverFail(request.getTakeoverEvent(), e);
    }

    @Override
    public void onGalnofenActivityDismiss(boolean isBackPressed) {
        // Closing the built-in view ends the takeover: unregister, then report through the
        // callback that show swapped in.
        callbackCenter.removeCallback(this, id);
        callback.onTakeoverDismiss(request.getTakeoverEvent());
    }

    @Override
    public void onGalnofenActivityFail(GalnofenException e) {
        fail(new TakeoverException(e));
    }

    /**
     * A page's dismiss while the app shows it as a custom view ends the takeover; on the built-in
     * view GalnofenActivity closes and reports it.
     */
    @Override
    public void onRequestDismiss() {
        // In any other state the call does nothing here.
        if (request.getTakeoverResponse().getTakeoverState() == TakeoverResponse.State.WAITING) {
            request.getTakeoverResponse().dismiss();
        }
    }
}
