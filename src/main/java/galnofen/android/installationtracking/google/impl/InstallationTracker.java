/*
 * Forwards a stored install referral a single time. send() reads back the intent the receiver
 * saved, hands it to every InstallReferralPlugin, and sends its string extras as JSON through the
 * API manager under the inner handler's method. On success the handler marks the referral "done",
 * after which send() does nothing. The trying flag stops a second send from starting while one is
 * outstanding; it is cleared on response, on failure or on a local error. The handler is
 * registered only when the manifest declares a receiver for the referrer action.
 */
package galnofen.android.installationtracking.google.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Tracking Installation. Need to register Broadcast Receiver in manifest file:
 * AndroidManifest.xml
 * 
 * For example:
 *   <code>
 * 			<receiver android:name="galnofen.android.installationtracking.google.Receiver" android:exported="true">
 *				  <intent-filter>
 *				    <action android:name="com.android.vending.INSTALL_REFERRER" />
 *				  </intent-filter>
 *		  	</receiver>
 *  </code>
 * 
 * <br>
 */
public class InstallationTracker {
	
	/**
	 * Store keys shared with Receiver: KEY_INSTALLED moves from "pending" to "done", and
	 * KEY_INTENT holds the intent as a URI string.
	 */
	public static final String KEY_INSTALLED = "installed";
	public static final String KEY_INTENT = "intent";

	private final Store store;
	private final GalnofenServices galnofenServices;
	private final PluginManager pluginManager;
	private InstallationTrackerApiHandler apiHandler;
	/**
	 * Set from the moment a send starts until an API reply or a local error clears it;
	 * compareAndSet lets only one caller through.
	 */
	private final AtomicBoolean trying = new AtomicBoolean(false);
	private static final String INTENT_FROM_GOOGLE_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	private static final Logger log = new Logger(InstallationTracker.class);

	public InstallationTracker(Context context, GalnofenServices galnofenServices, PluginManager pluginManager) throws GalnofenException {
		store = new Store(context, null, "PLAIN");
		this.galnofenServices = galnofenServices;
		this.pluginManager = pluginManager;
		apiHandler = new InstallationTrackerApiHandler();		
		// Checked before registration, so a manifest without the receiver leaves the API handler
		// out of the registry.
		boolean isValidTracker = checkReceiver(context);
		
		if (isValidTracker && galnofenServices != null) {
			galnofenServices.getApiHandlerRegistry().registerApiHandler(apiHandler);
		}
	}

	public synchronized void send() {
		// Both store checks go through get(), which calls updateFromFile before reading. The flag
		// is tested last, so it is set only when an unsent referral exists.
		if (hasReferral() && !isReferralSent() && trying.compareAndSet(false, true)) {
			try{
				Intent intent = getInstallRefererIntent();
				
				try {
					// Errors are caught per plugin, so one failing plugin stops neither the others
					// nor the API send below.
					List<InstallReferralPlugin> plugins = pluginManager.getPlugins(InstallReferralPlugin.class);
					for (InstallReferralPlugin plugin: plugins) {
						try {
							log.i(String.format("Installation tracking sending to plugin = %s", plugin.getName()));
							plugin.onInstall(this.pluginManager.getPluginContext().getGalnofenContext().getContext(), intent);
						} catch (Throwable e) {
							log.d(e);
						}
					}
				} catch (Exception e) {
					log.d(e.getMessage());
				}

				try {
					Bundle referral = intent.getExtras();
					JSONObject params = new JSONObject();
					// Only extras readable as strings reach params; Bundle.getString yields null
					// for other types, so those keys are skipped. For example, extras {referrer:
					// "a=b"} become {"referrer":"a=b"}. An intent with no extras makes getExtras
					// return null and the loop throw, which lands in the catch that clears the
					// flag.
					for (String key : referral.keySet()) {
						String value = null;
						if (referral.containsKey(key)) {
							value = referral.getString(key);
						}
						if (value != null) {
							params.put(key, value);
						}
					}
					// Once execute returns, the flag stays set until handleResponse or
					// handleFailure clears it.
					this.galnofenServices.getApiManager().execute(this.apiHandler.getApiMethod(), params);
					log.i("Sending Install Referral");
				} catch (Exception e) {
					log.w(e);
					// No reply will come to clear the flag
					trying.set(false);
				}

			} catch (Throwable e) {
				// Catches a missing or unparsable stored intent from getInstallRefererIntent and
				// clears the flag, so a later send() can start again.
				log.w(e);
				trying.set(false);
			}
		} else {
			log.d("referral not detected or is trying to send");
		}
	}

	private void save(String key, String value) {
		store.save(key, value, this);
	}

	/**
	 * A refresh failure is only logged, and the value is then read from whatever the store already
	 * holds.
	 */
	private String get(String key) {
		try {
			store.updateFromFile(this);
		} catch (Exception e) {
			log.w(e);
		}
		return (String) store.get(key, this);
	}

	/**
	 * A missing URI throws instead of returning null, sending send() into its outer catch.
	 */
	private Intent getInstallRefererIntent() throws URISyntaxException, GalnofenException {
		String intentUri = get(KEY_INTENT);
		if(intentUri == null) {
			throw new GalnofenException("Installation tracking intent error");
		} else {
			return Intent.parseUri(intentUri, 0);
		}
	}

	private boolean hasReferral() {
		return get(KEY_INTENT) != null;
	}

	private boolean isReferralSent() {
		return "done".equals(get(KEY_INSTALLED));
	}

	private boolean shouldInvalidateTimer() {
		boolean result = false;
		String installed = get(KEY_INSTALLED);
		Intent intent = null;
		try {
			intent = getInstallRefererIntent();
		} catch (Exception e) {
			log.d(e.getMessage());
		}
		if (installed != null && installed.equals("done") && intent != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Will check the manifest for correct setup
	 * 
	 * @param context
	 * @return
	 */
	private boolean checkReceiver(Context context) {
		// Looks for receivers in this app's own package that accept the referrer action; an empty
		// result means the manifest lacks the receiver.
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(INTENT_FROM_GOOGLE_INSTALL_REFERRER);
		intent.setPackage(packageName);
		@SuppressWarnings("deprecation")
		List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
		return !receivers.isEmpty();
	}

	class InstallationTrackerApiHandler extends BaseApiHandler implements ApiHandler {

		@Override
		public ApiRequest createRequest(JSONObject params) {
			ApiRequest apiRequest = super.createRequest(params);
			apiRequest.getApiPayload().setNextAttempt(20000L);
			return apiRequest;
		}

		@Override
		public ApiRequest handleRetry(ApiPayload retryApiPayload) {
			ApiRequest apiRequest = super.handleRetry(retryApiPayload);
			// Each retry payload gets its remaining attempts set to 3, overriding the value chosen
			// by the base handler.
			apiRequest.getApiPayload().setAttemptsRemaining(3);
			return apiRequest;
		}

		@Override
		public String getApiMethod() {
			return "setInstallReferrer";
		}

		@Override
		public void handleResponse(Api api, ApiPayload apiPayload) {
			log.i(String.format("Installation tracking sent. %s", apiPayload.getApiParams().getParams().toString()));
			// Storing "done" makes isReferralSent true, so every later send() call skips.
			save(KEY_INSTALLED, "done");
			trying.set(false);
		}

		@Override
		public void handleFailure(Api api, ApiPayload apiPayload) {
			// KEY_INSTALLED is left unchanged, so the next send() call tries again.
			trying.set(false);
		}
	}
}
