package galnofen.android.takeover;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.extensions.TakeoverModule;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public class Takeovers {
	
	private static final Logger log = new Logger(Takeovers.class);

	/** Loads a takeover unit to be shown
	 * 
	 * @param cargo A JSON object describing extra information for this takeover
	 */
	public static void loadTakeover(String name, String feature, JSONObject cargo, Activity activity) {
		try {
			// Both checks run before the module is touched. A failure here is only logged, so no
			// callback follows.
			if(Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				TakeoverModule.getModule().loadTakeover(name, feature, cargo, activity);
			}else{
				log.e("Application is not Authorized or Galnofen is not ready");
			}
		}
		catch(Exception e) {
			log.d(e);
		}
	}
	
	/**
	 * Checks if there is any availability for a particular takeover event without actually call load.
	 * 
	 * @param event The event to check for takeover availability.
	 * @return	A TakeoverAvailability object containing the count of takeover available and an indication of how precise the count is.
	 */
	public static TakeoverAvailability checkAvailability(String event){
		try{
			if(Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				
				return TakeoverModule.getModule().checkAvailability(event);
				
			}else{
				log.e("Application is not Authorized or Galnofen is not ready");
			}
		}
		catch(Exception e) {
			log.d(e);
		}
		// Not ready, not authorized or an exception all report zero available, marked precise.
		return new TakeoverAvailability(0, true);
	}

}
