/*
 * Limits the webview takeover to the "moreapps" feature. A request with no feature is given
 * "moreapps". Any other feature is refused: the exception is recorded on the takeover event and
 * passed to the request's callback, and the feature is reported unavailable. The default envars
 * name the method "getMoreApps", and the webview is made scrollable with method invocation turned
 * on.
 */
package galnofen.android.plugins;

import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.ui.GalnofenWebViewConfiguration;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload=true,version="2.0")
public class MoreappsPlugin extends WebviewPlugin implements TakeoverPlugin,galnofen.android.core.plugin.interfaces.Plugin,ActivityLifecycleCallback,SystemPlugin{

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
		if(takeoverRequest.getFeature()==null){
			takeoverRequest.setFeature("moreapps");
		}
		return takeoverRequest;
	}

	@Override
	public void loadTakeover(TakeoverRequest takeoverRequest) {
		// Needs a non-null feature, which setDefaultValues supplies.
		if(takeoverRequest.getFeature().equals("moreapps")){
			super.loadTakeover(takeoverRequest);
		}
		else{
			
			TakeoverException e = new TakeoverException(String.format(TakeoverException.FEATURE_NOT_SUPPORT,takeoverRequest.getFeature()));
			// The exception is added to the event before the callback fires, so the callback sees
			// it already recorded.
			takeoverRequest.getTakeoverEvent().addException(e);
    		takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
		}
	}

	@Override
	public boolean isAvailable(TakeoverRequest takeoverRequest) {
		// Other features are always unavailable; "moreapps" defers to the webview plugin's check.
		return takeoverRequest.getFeature().equals("moreapps")?super.isAvailable(takeoverRequest):false;
	}
	
	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		JSONObject defaultEnvars = new JSONObject();
		// Read by the webview plugin as the method its page calls.
		defaultEnvars.put("method", "getMoreApps");
		return defaultEnvars;
	}

	@Override
	public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
		GalnofenWebViewConfiguration galnofenWebViewConfiguration = super.getGalnofenWebviewConfiguration();
		galnofenWebViewConfiguration.getGalnofenViewStyle().setScrollable(true);
		galnofenWebViewConfiguration.setUseMethodInvocation(true);
		return galnofenWebViewConfiguration;
	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
		// Availability is 1 only when the device is online and the plugin is enabled, otherwise 0;
		// the second argument is always true.
		return new TakeoverAvailability((getGalnofenContext().isOnline() && isEnabled())?1:0,true);
	}
	
}
