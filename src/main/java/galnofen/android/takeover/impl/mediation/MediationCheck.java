/*
 * Asks each plugin the selector yields for its takeover availability and merges the answers into
 * one result, without loading anything. execute, callPlugin and retryNext recurse until the
 * selector returns null. At that point the empty failedParentListener ends the walk, and
 * checkAvailability returns the total.
 */
package galnofen.android.takeover.impl.mediation;

import galnofen.android.core.mediation.Mediation;
import galnofen.android.core.mediation.Selector;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

public class MediationCheck  extends Mediation<TakeoverPlugin>{
	private TakeoverAvailability availabilityResult = new TakeoverAvailability();
	
	public MediationCheck(PluginManager pluginManager, Selector selector, String event) {
		super(pluginManager, selector);
		availabilityResult.setAvailableCount(0);
		availabilityResult.setPrecise(true);
		availabilityResult.setEvent(event);
		
	}

	@Override
	public void execute() {
		String plugin = selector.next();
		if(plugin == null){
			failedParentListener();
		}else{
			try {
				callPlugin(plugin);
			} catch (ClassCastException e) {
				retryNext();
			}
		}
		
	}

	@Override
	protected void callPlugin(TakeoverPlugin plugin, String feature, String param) {
		if(plugin != null){
			TakeoverRequest takeoverRequest = plugin.setDefaultValues(new TakeoverRequest(plugin.getMetadata().getPluginName(), feature, param, null, null));
			TakeoverAvailability takeoverAvailability = plugin.getAvailability(takeoverRequest);
			// The result stays precise only while every answer is, and the counts add up. Example:
			// answers (2, precise) and (3, not precise) give 5, not precise.
			availabilityResult.setPrecise(availabilityResult.isPrecise() && takeoverAvailability.isPrecise());
			availabilityResult.setAvailableCount(availabilityResult.getAvailableCount() + takeoverAvailability.getAvailableCount());
			retryNext();
		}
		
	}

	@Override
	protected void failedParentListener() {
	}

	@Override
	protected void retryNext() {
		execute();
		
	}
	
	/**
	 * Runs the whole walk synchronously before returning the accumulated result.
	 */
	public TakeoverAvailability checkAvailability(){
		execute();
		return availabilityResult;
	}

}
