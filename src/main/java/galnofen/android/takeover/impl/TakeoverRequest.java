/*
 * Carries one takeover request: plugin, feature, parameter, callback channel, the event with its
 * activity and cargo, and the response tied to it. Every constructor ends in init, which builds a
 * new response and event. Only when given a selector does init also build a TakeoverMediation,
 * which takes over the channel. getCallback looks up the callback for whatever channel the request
 * holds at call time.
 */
package galnofen.android.takeover.impl;

import android.app.Activity;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.callback.ChannelManager;
import galnofen.android.core.mediation.Selector;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.impl.mediation.TakeoverMediation;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class TakeoverRequest{	

	private static final Logger log = new Logger(TakeoverRequest.class);

	private CallbackCenter callbackCenter;
	
	private PluginManager pluginManager;

	private String feature;
	
	private String param;
	
	private Channel channel;
	
	private String plugin;
	
	private TakeoverMediation takeoverMediation;
	
	private TakeoverEvent takeoverEvent;
	
	private TakeoverResponse takeoverResponse;
	
	/**
	 * Leaves callbackCenter and channel null. MediationCheck builds this form with null activity
	 * and cargo to ask a plugin for availability.
	 */
	public TakeoverRequest(String pluginName, String feature, String param, Activity activity, JSONObject cargo){
		this.setPlugin(pluginName);
		this.setFeature(feature);
		this.setParam(param);
		init(cargo, activity, null, null, null);
	}
	
	public TakeoverRequest(CallbackCenter callbackCenter, PluginManager pluginManager, String plugin, String feature, JSONObject cargo, Activity activity){
		this.callbackCenter = callbackCenter;
		this.pluginManager = pluginManager;
		this.setPlugin(plugin);
		this.setFeature(feature);
		init(cargo, activity, null, null, null);
	}
	
	/**
	 * The only form that passes an event name; with a selector it is ready for mediate.
	 */
	public TakeoverRequest(CallbackCenter callbackCenter, PluginManager pluginManager, JSONObject cargo, Activity activity, Channel channel, Selector selector, final String event){
		this.callbackCenter = callbackCenter;
		this.pluginManager = pluginManager;
		init(cargo, activity, channel, selector, event);
	}
	
	public TakeoverRequest(JSONObject cargo, Activity activity, Channel channel, Selector selector){
		init(cargo, activity, channel, selector, null);
		
	}
	
	public void init(JSONObject cargo, Activity activity, Channel channel, Selector selector, final String event){
		// Must run before the TakeoverMediation is built. Its constructor reads this channel as
		// the caller's and swaps in its own internal channel.
		this.setChannel(channel);
		this.takeoverResponse = new TakeoverResponse(this);
		if(selector != null){
			takeoverMediation = new TakeoverMediation(callbackCenter, pluginManager, selector, this);
		}
		// The event name is null except when the constructor was given one.
		this.takeoverEvent = new TakeoverEvent(event, cargo);
		takeoverEvent.setActivity(activity);
	}
	
	/**
	 * Does nothing when init got no selector.
	 */
	public void mediate(){
		if(takeoverMediation != null){
			takeoverMediation.execute();
		}
	}
	
	public String getFeature(){
		return feature;
	}
	
	public Channel getChannel(){
		return channel;
	}
	
	public void setFeature(String feature){
		this.feature = feature;
	}
	
	public void setChannel(Channel channel){
		this.channel = channel;
	}
	
	public TakeoverCallback getCallback() {
		// Once mediation is set up, this resolves on the internal channel, so it reaches the
		// TakeoverMediation rather than the caller's callback.
		return callbackCenter.getCallback(TakeoverCallback.class, getChannel());
	}

   public String getPlugin(){
	   return plugin;
   }
   
   public void setPlugin(String plugin){
	   this.plugin = plugin;
   }
	  
	public TakeoverEvent getTakeoverEvent() {
		return takeoverEvent;
	}

	public void setTakeoverEvent(TakeoverEvent takeoverEvent) {
		this.takeoverEvent = takeoverEvent;
	}

	public TakeoverResponse getTakeoverResponse() {
		return takeoverResponse;
	}

	public void setTakeoverResponse(TakeoverResponse takeoverResponse) {
		this.takeoverResponse = takeoverResponse;
	}
	
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	/**
	 * Only a ChannelManager.BaseChannel has an id to give; any other channel, or none, yields
	 * null.
	 */
	public String getTakeoverId() {
		if(channel instanceof ChannelManager.BaseChannel){
			return ((ChannelManager.BaseChannel)channel).getChannelId();
		}
		return null;
	}
}
