/*
 * Holds a takeover count, a flag saying whether that count is exact, and an optional event name.
 * MediationCheck adds these up across plugins.
 */
package galnofen.android.takeover;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class TakeoverAvailability {

	private int count;
	private boolean isPrecise;
	
	private String event; 

	/**
	 * Starts at zero and imprecise. The event stays null until setEvent is called, and the same
	 * holds for the other constructor.
	 */
	public TakeoverAvailability()
	{
		this.count = 0;
		this.isPrecise = false;
	}
	
	public TakeoverAvailability(int count, boolean isPrecise)
	{
		this.count = count;
		this.isPrecise = isPrecise;
	}
	
	public String getEvent(){
		return this.event; 
	}
	public void setEvent(String event){
		this.event = event;
	}
	
	public int getAvailableCount(){
		return count;
	}
	public  boolean isPrecise(){
		return isPrecise;
	}
	public void setPrecise(boolean isPrecise) {
		this.isPrecise = isPrecise;
	}
	public void setAvailableCount(int count) {
		this.count = count;
	}
	
	
	
	
}
