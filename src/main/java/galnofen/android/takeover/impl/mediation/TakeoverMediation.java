/*
 * Tries plugins from a selector in turn for one takeover request and relays their callbacks to the
 * caller. It moves the request onto a private channel and registers itself there, so callbacks
 * fetched through the request reach this class. It forwards load and dismiss to the caller's
 * original channel. A failure leads to retryNext unless the app already ignored or cancelled the
 * response; in that case the caller gets one failure. Dismissal and final failure both unregister
 * it.
 */
package galnofen.android.takeover.impl.mediation;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.mediation.Mediation;
import galnofen.android.core.mediation.Selector;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

public class TakeoverMediation extends Mediation<TakeoverPlugin> implements TakeoverCallback{

	private static final Logger log = new Logger(TakeoverMediation.class);
	
	private TakeoverRequest mediatingTakeoverRequest;
	
	private CallbackCenter callbackCenter;
	
	private PluginManager pluginManager;
	
	private Channel intChannel;
	
	private Channel extChannel;

	public TakeoverMediation(final CallbackCenter callbackCenter, PluginManager pluginManager, Selector selector, TakeoverRequest mediatingTakeoverRequest) {
		super(pluginManager, selector);
		this.callbackCenter = callbackCenter;
		this.pluginManager = pluginManager;
		this.mediatingTakeoverRequest = mediatingTakeoverRequest;
		// A secure UUID keeps this internal channel apart from other takeovers. The caller's
		// channel is saved before the request is pointed here.
		intChannel = callbackCenter.getChannel("takeover." + UUIDGenerator.generateSecureUUID());
		extChannel = mediatingTakeoverRequest.getChannel();
		mediatingTakeoverRequest.setChannel(intChannel);
		callbackCenter.addCallback(this, intChannel);
	}

	@Override
	protected void failedParentListener() {
		// Reports a generic message to the caller's channel rather than the plugin's error. The
		// unregistering below runs at once, not on the handler.
		this.runOnHandler(new Runnable() {
			
			@Override
			public void run() {
				TakeoverCallback callback = callbackCenter.getCallback(TakeoverCallback.class, extChannel);
				callback.onTakeoverFail(mediatingTakeoverRequest.getTakeoverEvent(), new TakeoverException("takeoverRequest fail"));
			}
		});
		callbackCenter.removeCallback(this, intChannel);
	}

	@Override
	protected void callPlugin(TakeoverPlugin plugin, String feature, String param) {
		mediatingTakeoverRequest.setPlugin(plugin.getName());
		mediatingTakeoverRequest.setFeature(feature);
		mediatingTakeoverRequest.setParam(param);
		
		// Drops handlers an earlier plugin's custom view may have set, so they cannot fire for
		// this plugin's view.
		mediatingTakeoverRequest.getTakeoverResponse().setOnCustomViewDismissHandler(null);
		mediatingTakeoverRequest.getTakeoverResponse().setOnCustomViewFailHandler(null);
		
		try{
			if(mediatingTakeoverRequest.getChannel() == null){
				mediatingTakeoverRequest.setChannel(callbackCenter.getChannelManager().getDefaultChannel());
			}
			// The plugin may hand back a different request object, which becomes the one mediated
			// from here on.
			mediatingTakeoverRequest = plugin.setDefaultValues(mediatingTakeoverRequest);
			
			if(!plugin.isEnabled()){
				String errorMsg = String.format("Plugin %s is currently unavailable",mediatingTakeoverRequest.getPlugin() );
				log.d(errorMsg);
				throw new TakeoverException(errorMsg);
			}
			
			if(!plugin.isAvailable(mediatingTakeoverRequest)){
				String errorMsg = String.format("Plugin %s is currently unavailable",mediatingTakeoverRequest.getPlugin() );
				log.d(errorMsg);
				throw new TakeoverException(errorMsg);
			}
			
			plugin.loadTakeover(mediatingTakeoverRequest);
			
		}catch (Exception ex){
			// Disabled or unavailable plugins and thrown errors take the same path as a
			// plugin-reported failure. Other exceptions are wrapped as name plus text, for example
			// "x: java.lang.IllegalStateException" for a plugin named x.
			TakeoverException takeoverException;
			if(ex instanceof TakeoverException){
				takeoverException = (TakeoverException)ex;
			} else{
				takeoverException = new TakeoverException((plugin != null ? plugin.getName() : "") + ": " + ex);
			}
			onTakeoverFail(mediatingTakeoverRequest.getTakeoverEvent(), takeoverException);
		}
	}

	
	/**
	 * Start and end are not forwarded to the caller.
	 */
	@Override
	public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {
	}

	@Override
	public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {
	}
	
	@Override
	public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
		TakeoverCallback callback = callbackCenter.getCallback(TakeoverCallback.class, extChannel);
		callback.onTakeoverLoad(takeoverEvent, takeoverResponse);
		
		// INIT here means the caller's load callback neither showed the built-in view nor took a
		// custom view. Marking it IGNORE makes any later failure final.
		if(mediatingTakeoverRequest.getTakeoverResponse().getTakeoverState() == TakeoverResponse.State.INIT){
			mediatingTakeoverRequest.getTakeoverResponse().setTakeoverState(TakeoverResponse.State.IGNORE);
		}
		// Unless the app took the custom view, the reference is dropped.
		if(mediatingTakeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.WAITING){
			mediatingTakeoverRequest.getTakeoverResponse().setCustomView(null);
		}
		
	}

	@Override
	public void onTakeoverDismiss(final TakeoverEvent takeoverEvent) {
		this.runOnHandler(new Runnable() {
			
			@Override
			public void run() {
				TakeoverCallback callback = callbackCenter.getCallback(TakeoverCallback.class, extChannel);
				callback.onTakeoverDismiss(takeoverEvent);
			}
		});
		callbackCenter.removeCallback(this, intChannel);
	}

	@Override
	public void onTakeoverFail(TakeoverEvent takeoverEvent, TakeoverException exception) {
		log.d(exception);
		// IGNORE or CANCELLED ends mediation through failedParentListener. INIT, SHOW and WAITING
		// all go to retryNext.
		if(mediatingTakeoverRequest.getTakeoverResponse().getTakeoverState() == TakeoverResponse.State.IGNORE ||
		   mediatingTakeoverRequest.getTakeoverResponse().getTakeoverState() == TakeoverResponse.State.CANCELLED){
			this.failedParentListener();
		}else{
			retryNext();
		}
	}


}
