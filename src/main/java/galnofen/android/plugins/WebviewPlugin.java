/*
 * Shows web-view takeovers configured from the plugin envars. init registers the set-style and
 * dismiss method handlers once per plugin instance. loadTakeover builds a fresh configuration,
 * registers an API handler for the configured method when the configuration asks for it, and
 * passes everything to a WebViewHandler, which loads the view. API responses and failures go back
 * to the WebViewApiHandlerCallback on the channel of the takeover id carried in the API params.
 */
package galnofen.android.plugins;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.method.DismissMethodHandler;
import galnofen.android.core.method.SetStyleMethodHandler;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.ui.GalnofenWebViewConfiguration;
import galnofen.android.plugins.webview.WebViewHandler;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

@Plugin(version = "2.0")
public class WebviewPlugin extends BasePlugin implements TakeoverPlugin, galnofen.android.core.plugin.interfaces.Plugin {
	protected static final String BASEURL_KEY = "baseUrl";

	/**
	 * Each plugin instance registers them once, into its own SDK instance's registry.
	 */
	private DismissMethodHandler dismissMethodHandler;
	private SetStyleMethodHandler setStyleMethodHandler;

	private Logger logger = new Logger(WebviewPlugin.class);

	@Override
	public void init() {
		// The null checks keep repeated init calls from registering the handlers twice.
		if (setStyleMethodHandler == null) {
			setStyleMethodHandler = new SetStyleMethodHandler(getGalnofenServices());
			getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(setStyleMethodHandler);
		}
		if (dismissMethodHandler == null) {
			dismissMethodHandler = new DismissMethodHandler(getGalnofenServices());
			getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(dismissMethodHandler);
		}
	}

	@Override
	public void loadTakeover(TakeoverRequest takeoverRequest) {
		// The configuration is rebuilt on every load, so current envars and interpolation apply.
		GalnofenWebViewConfiguration config = getGalnofenWebviewConfiguration();

		if (config.getMethod() == null) {
			// This is thrown to the caller rather than reported through the takeover callback.
			throw new IllegalArgumentException("method can not be null");
		}

		if (config.shouldUseApiMethod()) {
			registerApiHandler(config.getMethod());
		}

		WebViewHandler webViewHandler = new WebViewHandler(takeoverRequest, config, getCallbackCenter(), getGalnofenServices().getApiManager(),
				getGalnofenServices().getMethodHandlerRegistry(), getGalnofenServices().getDownloadManager());

		webViewHandler.load();

	}

	private void registerApiHandler(final String apiMethod) {
		ApiHandler apiHandler = new BaseApiHandler() {

			@Override
			public String getApiMethod() {
				return apiMethod;
			}

			@Override
			public void handleResponse(Api api, ApiPayload apiPayload) {
				// Route the response to the callback on the takeover's channel
				String takeoverId = apiPayload.getApiParams().getParamAsString("takeoverId");
				((WebViewApiHandlerCallback) getCallbackCenter().getCallback(WebViewApiHandlerCallback.class, getCallbackCenter().getChannel(takeoverId)))
						.onApiResponse(api, apiPayload);
			}

			@Override
			public void handleFailure(Api api, ApiPayload apiPayload) {
				// Failures use the same channel lookup as responses.
				String takeoverId = apiPayload.getApiParams().getParamAsString("takeoverId");
				((WebViewApiHandlerCallback) getCallbackCenter().getCallback(WebViewApiHandlerCallback.class, getCallbackCenter().getChannel(takeoverId)))
						.onApiFailed(api, apiPayload);
			}

		};
		getGalnofenServices().getApiHandlerRegistry().registerApiHandler(apiHandler);
	}

	/**
	 * Implemented by whatever listens on a takeover's channel to receive API results for that
	 * takeover.
	 */
	public static interface WebViewApiHandlerCallback extends GalnofenCallback {
		void onApiResponse(Api api, ApiPayload apiPayload);

		void onApiFailed(Api api, ApiPayload apiPayload);
	}

	@Override
	public boolean isAvailable(TakeoverRequest takeoverRequest) {
		// Only network access is checked here.
		return getGalnofenContext().isOnline();
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
		return takeoverRequest;
	}

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
		// Adds isEnabled to the online check that isAvailable uses.
		int available = getGalnofenContext().isOnline() && isEnabled() ? 1 : 0;
		return new TakeoverAvailability(available, false);
	}

	public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
		// Built from the current envars, with this plugin's URL interpolation attached.
		GalnofenWebViewConfiguration galnofenWebViewConfiguration = new GalnofenWebViewConfiguration(getEnvars());
		galnofenWebViewConfiguration.setUrlStringInterpolation(getInterpolation());
		return galnofenWebViewConfiguration;
	}

}
