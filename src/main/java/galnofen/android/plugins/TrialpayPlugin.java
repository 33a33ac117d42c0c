/*
 * Registers a single TrialPay touchpoint named "_" at init, using the integrationCode envar and
 * the install id as sid, and serves only the "offerwall" feature by opening that touchpoint.
 * loadTakeover calls onTakeoverLoad first and opens the wall only when the response asks for the
 * built-in view. A listener added for each open reports the dismissal when the wall closes and
 * then unregisters itself. setDefaultValues makes "offerwall" the default feature.
 */
package galnofen.android.plugins;

import com.trialpay.android.base.TrialpayManager;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

@Plugin(version = "1.4")
public class TrialpayPlugin extends BasePlugin implements TakeoverPlugin, galnofen.android.core.plugin.interfaces.Plugin {

	private static final String	KEY_INTEGRATION_CODE	= "integrationCode";
	private static final String DEFAULT_TOUCHPOINT = "_";

	@Override
	public void init() {
		// A null default makes a missing key detectable; init then throws, and the manager is
		// never set up.
		String intergrationCode = this.getEnvars().optString(KEY_INTEGRATION_CODE, null);
		if (intergrationCode == null) {
			throw new IllegalArgumentException("invalid integration code");
		} else {
			// The manager is obtained through the current activity, so init needs one to exist.
			TrialpayManager trialpayManager = TrialpayManager.getInstance(getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());
			trialpayManager.setSid(this.getGalnofenContext().getDeviceId().getInstallId());
			trialpayManager.registerVic(DEFAULT_TOUCHPOINT, intergrationCode);
		}
	}

	@Override
	public boolean isAvailable(TakeoverRequest takeoverRequest) {
		// Availability is asked of TrialPay for the same touchpoint that init registered.
		return (takeoverRequest.getFeature().equals("offerwall") &&
				TrialpayManager.getInstance(takeoverRequest.getTakeoverEvent().getActivity()).isAvailable(DEFAULT_TOUCHPOINT));
	}

	@Override
	public void loadTakeover(final TakeoverRequest takeoverRequest) {
		if (takeoverRequest.getFeature().equals("offerwall")) {
			takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
			// The load callback runs first, so its handler decides whether the built-in view is
			// shown.
			if (takeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
				final TrialpayManager trialpayManager = TrialpayManager.getInstance(takeoverRequest.getTakeoverEvent().getActivity());
				// Each open adds its own listener, which dismisses only its own request.
				trialpayManager.addEventListener(new TrialpayManager.EventListener() {
					
				    @Override
					public void onOpen(String touchpointName){
				        super.onOpen(touchpointName);
			        }
				    @Override
				    public void onClose(String touchpointName){
				        super.onClose(touchpointName);
				        
				        // Unregistering on the first close keeps this request from being dismissed
				        // again by a later close.
				        trialpayManager.removeEventListener(this);
				        if (takeoverRequest != null ) {
							takeoverRequest.getCallback().onTakeoverDismiss(takeoverRequest.getTakeoverEvent());
						}
				    }
				    @Override
				    public void onBalanceUpdate(String touchpointName){
				        super.onBalanceUpdate(touchpointName);
				    }
				    
				});
				trialpayManager.open(DEFAULT_TOUCHPOINT);
			} else {
				takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), 
						new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called","TrialPay")));
			}
		} else {
			// The exception is recorded on the event and also passed to the fail callback.
			TakeoverException e = new TakeoverException(String.format("Feature %s is not supported", takeoverRequest.getFeature()));
			takeoverRequest.getTakeoverEvent().addException(e);
			takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
		}
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
		if (takeoverRequest.getFeature() == null) {
			takeoverRequest.setFeature("offerwall");
		}
		return takeoverRequest;
	}

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
		boolean available = this.getGalnofenContext().isOnline() && this.isEnabled();
		return new TakeoverAvailability(available ? 1 : 0, false);
	}
}
