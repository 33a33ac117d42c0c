package galnofen.android.core.callback;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.util.Logger;

/**
 * Registry of callbacks keyed by channel and callback interface. Callers receive a proxy for an
 * interface that forwards each call to every callback registered for that interface on the chosen
 * channels. Activities are held through weak references, so registering one does not keep it
 * alive.
 */
public class CallbackCenter {
	
	final private static Logger log = new Logger(CallbackCenter.class);
	
    private final ConcurrentHashMap<Pair<Channel, Class<GalnofenCallback>>, CopyOnWriteArrayList<GalnofenCallback>> callbackContainer;
    private ChannelManager channelManager = new ChannelManager();
    private Context context;
	
	/**
	 * The given map is used directly, so callers sharing it share registrations.
	 */
	public CallbackCenter(Context context, ConcurrentHashMap<Pair<Channel, Class<GalnofenCallback>>, CopyOnWriteArrayList<GalnofenCallback>> callbackMap) {
		this.callbackContainer = callbackMap;
		this.context = context;
	}
	
	public CallbackCenter(Context context) {
		this(context, new ConcurrentHashMap<Pair<Channel, Class<GalnofenCallback>>, CopyOnWriteArrayList<GalnofenCallback>>());
	}
	
	@SuppressWarnings("unchecked")
	private <T extends GalnofenCallback> CopyOnWriteArrayList<T> getCallbackContainer(Class<? extends GalnofenCallback> callbackClass){
		return getCallbackContainer(callbackClass, channelManager.getDefaultChannel());
	}
	
	@SuppressWarnings("unchecked")
	private <T extends GalnofenCallback> CopyOnWriteArrayList<T> getCallbackContainer(Class<? extends GalnofenCallback> callbackClass, Channel channel){
		if(!callbackContainer.containsKey(new Pair<Channel, Class<GalnofenCallback>>(channel, (Class<GalnofenCallback>)callbackClass))){
			callbackContainer.putIfAbsent(new Pair<Channel, Class<GalnofenCallback>>(channel, (Class<GalnofenCallback>)callbackClass), new CopyOnWriteArrayList <GalnofenCallback>());
		}
		return (CopyOnWriteArrayList<T>) callbackContainer.get(new Pair<Channel, Class<GalnofenCallback>>(channel, (Class<GalnofenCallback>)callbackClass));
	}

	/**
	 * add callback into default channel
	 * 
	 * @param callback
	 */
	public void addCallback(GalnofenCallback callback){
		addCallback(callback, channelManager.getDefaultChannel());
	}
	
	/**
	 * add callback into system channel and given channels
	 * 
	 * @param callback
	 * @param channelNames
	 */
	public void addCallbackToSystemChannel(GalnofenCallback callback, String ...channelNames){
		addCallback(callback, channelManager.getSystemChannel());
		addCallback(callback, channelNames);
	}
	
	/**
	 * add callback into given channels
	 * 
	 * @param callback
	 * @param channelNames
	 */
	public void addCallback(GalnofenCallback callback, String ...channelNames ){
		Channel[] channels = new Channel[channelNames.length];
		for(int i = 0; i<channelNames.length; i++){
			channels[i] = getChannel(channelNames[i]);
		}
		addCallback(callback, channels);
	}
	
	/**
	 * add callback into given channels
	 * 
	 * @param callback
	 * @param channels
	 */
	public void addCallback(GalnofenCallback callback, Channel ...channels){
		for(Channel channel : channels){
			addCallback(callback, channel);
		}
	}
	
	/**
	 * add callback into given channel
	 * 
	 * @param callback
	 * @param channel
	 */
	public void addCallback(GalnofenCallback callback, Channel channel){
		// The callback is registered under each GalnofenCallback interface its class declares
		// directly; getInterfaces does not report interfaces declared only by superclasses. An
		// entry already present is skipped, and onCallbackAdd fires once, only if some list
		// changed.
		try{
			boolean callbackAdded = false;
			if(callback != null){
				Class<?>[] interfaces = callback.getClass().getInterfaces();
				for(Class<?> anInterface : interfaces){
					Class<? extends GalnofenCallback> implInterface;
					try{
						if(GalnofenCallback.class.isAssignableFrom(anInterface)){
							implInterface = (Class<? extends GalnofenCallback>) anInterface;
							CopyOnWriteArrayList<GalnofenCallback> container = getCallbackContainer(implInterface, channel);
							if(!containsReference(container, callback)){
								// Held weakly so that a registered Activity can still be
								// collected.
								if(callback instanceof Activity){
									container.add(new CallbackReference((Activity)callback));
									callbackAdded = true;
								}else{															
									container.add(callback);
									callbackAdded = true;
								}
							}
						}
					}catch(Exception e){
						log.d(e);
					}
				}
				if(callbackAdded){
					// Listeners on the same channel are told; the proxy is built even when none
					// are registered.
					CallbackChangeCallback changeCallback = getCallback(CallbackChangeCallback.class, channel);
					if(changeCallback != null){
						changeCallback.onCallbackAdd(callback);
					}
				}
			}else{
				log.e("Failed to add callback %s is null", callback);
			}		
		}catch(Exception e){
			log.e(e);
		}
	}
	
	/**
	 * set callback into default channel
	 * 
	 * @param callback
	 */
	public void setCallback(GalnofenCallback callback){
		setCallback(callback, channelManager.getDefaultChannel());
	}
	
	/**
	 * set callback into given channels
	 * 
	 * @param callback
	 * @param channelNames
	 */
	public void setCallback(GalnofenCallback callback, String ...channelNames){
		Channel[] channels = new Channel[channelNames.length];
		for(int i = 0; i<channelNames.length; i++){
			channels[i] = getChannel(channelNames[i]);
		}
		setCallback(callback, channels);
	}
	
	/**
	 * set callback into given channels
	 * 
	 * @param callback
	 * @param channels
	 */
	public void setCallback(GalnofenCallback callback, Channel ...channels){
		for(Channel channel : channels){
			setCallback(callback, channel);
		}
	}
	

	
	/**
	 * set callback into given channel. it will remove the original callback from it first,
	 * and call {@link CallbackChangeCallback#onCallbackRemove(GalnofenCallback)}, after that
	 * add the callback.
	 * 
	 * note: callback into system channel will not be removed.
	 * 
	 * @param callback
	 * @param channel
	 */
	@SuppressWarnings("unchecked")
	public void setCallback(GalnofenCallback callback, Channel channel){
		try{
			// A null callback throws here and is only logged, so nothing is added.
			Class<?>[] interfaces = callback.getClass().getInterfaces();
			// SYSTEM channel callback will only be added, never removed/replaced
			if(channel != channelManager.getSystemChannel()){
				for(Class<?> anInterface : interfaces){
					// Change-listener lists are never cleared, so listeners survive a replace.
					if(GalnofenCallback.class.isAssignableFrom(anInterface) && anInterface != CallbackChangeCallback.class){

						CopyOnWriteArrayList<GalnofenCallback> container = getCallbackContainer((Class<? extends GalnofenCallback>)anInterface, channel);

						// Each displaced entry is announced, and an Activity is passed as its
						// CallbackReference wrapper.
						for(GalnofenCallback galnofenCallback : container){
							((CallbackChangeCallback)getCallback(CallbackChangeCallback.class, channel)).onCallbackRemove(galnofenCallback);
						}
						container.clear();
					}
				}
			}
			// Adding after clearing means onCallbackAdd follows the onCallbackRemove calls.
			addCallback(callback, channel);
		}catch(Exception e){
			log.e(e);
		}
	}
	
	/**
	 * remove callback from default channel
	 * 
	 * @param callback
	 */
	public void removeCallback(GalnofenCallback callback){
		removeCallback(callback, channelManager.getDefaultChannel());
	}
	/**
	 * remove callback from system channel and given channels
	 * 
	 * @param callback
	 * @param channelNames
	 */
	public void removeCallbackOnSystemChannel(GalnofenCallback callback,String ...channelNames ){
        removeCallback(callback, channelManager.getSystemChannel());
		removeCallback(callback, channelNames);
	}
	/**
	 * remove callback from given channels
	 * 
	 * @param callback
	 * @param channelNames
	 */
	public void removeCallback(GalnofenCallback callback, String ...channelNames ){
		Channel[] channels = new Channel[channelNames.length];
		for(int i = 0; i<channelNames.length; i++){
			channels[i] = getChannel(channelNames[i]);
		}
		removeCallback(callback, channels);
	}
	/**
	 * remove callback from given channels
	 * 
	 * @param callback
	 * @param channels
	 */
	public void removeCallback(GalnofenCallback callback, Channel ...channels){
		for(Channel channel : channels){
			removeCallback(callback, channel);
		}
	}
	/**
	 * remove callback from given channel
	 * 
	 * @param callback
	 * @param channel
	 */
	public void removeCallback(GalnofenCallback callback, Channel channel){
		try{	
			boolean callbackRemoved = false;	
			if(callback != null){
				Class<?>[] interfaces = callback.getClass().getInterfaces();
				for(Class<?> anInterface : interfaces){
					Class<? extends GalnofenCallback> implInterface;
					try{
						if(GalnofenCallback.class.isAssignableFrom(anInterface)){
							implInterface = (Class<? extends GalnofenCallback>) anInterface;
							CopyOnWriteArrayList<GalnofenCallback> container = getCallbackContainer(implInterface, channel);
							if(containsReference(container, callback)){
								removeReference(container, callback);
								callbackRemoved = true;
							}
						}
					}catch(Exception e){
						log.d(e);
					}
				}
				
				if(callbackRemoved){
					// Removal is announced to the default channel's listeners whichever channel
					// the callback was taken from.
					CallbackChangeCallback changeCallback = getCallback(CallbackChangeCallback.class, channelManager.getDefaultChannel());
					if(changeCallback != null){
						changeCallback.onCallbackRemove(callback);
					}
				}
			}else{
				log.e("Failed to remove callback %s is null", callback);
			}		
		}catch(Exception e){
			log.e(e);
		}
	}
	
	/**
	 * get callback proxy on default channel
	 * 
	 * @param clz
	 * @return
	 */
	public <T extends GalnofenCallback> T getCallback(Class<? extends GalnofenCallback> clz){
		return getCallback(clz, channelManager.getDefaultChannel());
	}
	
	/**
	 * get callback proxy on given channels and system channel
	 * 
	 * @param clz
	 * @param channelNames
	 * @return
	 */
	public <T extends GalnofenCallback> T getCallbackOnSystemChannel(Class<? extends GalnofenCallback> clz, String ...channelNames){	
		// One extra slot holds the system channel, always queried last; two names give an array of
		// three.
		Channel[] channels = new Channel[channelNames.length+1];
		for(int i = 0; i<channelNames.length; i++){
			channels[i] = getChannel(channelNames[i]);
		}
		channels[channelNames.length] = channelManager.getSystemChannel();
		return getCallback(clz, channels);
	}
	
	/**
	 * get callback proxy on given channels
	 * 
	 * @param clz
	 * @param channels
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends GalnofenCallback> T getCallback(final Class<? extends GalnofenCallback> clz, final Channel ...channels){
		// The proxy looks up callbacks when each method is called, so callbacks added after it was
		// made still receive calls. Every callback call returns the proxy itself; for void methods
		// that value is ignored. toString, hashCode and equals answer for the proxy itself.
		T proxy = null;
		try{
			InvocationHandler invocationHandler = new InvocationHandler() {
	
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {	
					if (method.getDeclaringClass() == Object.class) {
						return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
					}

					// The set makes a plain callback registered on several channels run once per
					// call, in no fixed order. An Activity has its own wrapper in each list, so it
					// is called once per channel.
					HashSet<GalnofenCallback> callbacks = new HashSet<GalnofenCallback>();
					for(int i = 0; i<channels.length; i++){
					    CopyOnWriteArrayList<GalnofenCallback> container= getCallbackContainer((Class<? extends GalnofenCallback>) method.getDeclaringClass(), channels[i]);
	    				callbacks.addAll(container);
					}
					for (GalnofenCallback callback : callbacks) {
						// A change listener is not told about its own addition or removal.
						if(!(method.getDeclaringClass() == CallbackChangeCallback.class && callback == args[0])){
							try {
								// Cleared references are skipped; the wrapped Activity, not the
								// wrapper, receives the call.
								if(callback instanceof CallbackReference){
									if(((CallbackReference)callback).get() != null && callback instanceof GalnofenCallback){
										method.invoke(((CallbackReference)callback).get(), args);	
									}
								}else{
									method.invoke(callback, args);
								}
							} catch (Throwable e) {
								log.e(new GalnofenException(e));
								if(e instanceof InvocationTargetException){
									log.e("[cause]" + ((InvocationTargetException) e).getCause());
									log.e("[target exception]" + ((InvocationTargetException) e).getTargetException());		
								}
							}
						}
					}
					
					return proxy;
				}
			};
			proxy = (T) Proxy.newProxyInstance(clz.getClassLoader(),  new Class[] {clz}, invocationHandler);		
		}catch(ClassCastException e){
			log.e(e);
		}
		return proxy;
	}
	/**
	 * return whether the callback have existed on the default channel
	 * 
	 * @param clz
	 * @return a boolean to indicate whether the add callback method is called or not
	 */
	public boolean hasCallback(Class<? extends GalnofenCallback> clz){
		return hasCallback(clz, channelManager.getDefaultChannel());
	}
	
	
	/**
	 * return whether the callback have existed on the given channel
	 * 
	 * @param clz
	 * @param channel
	 * @return a boolean to indicate whether the add callback method is called or not
	 */
	public boolean hasCallback(Class<? extends GalnofenCallback> clz, Channel channel){
		// Cleared weak references still count, and a missing list is created by this check.
		return !getCallbackContainer(clz, channel).isEmpty();
	}
	

	
	public ChannelManager getChannelManager(){
		return channelManager;
	}

    public Channel getChannel(String name) {
        return channelManager.getChannel(name);
    }
    
    /**
     * check whether the given list contains the given GalnofenCallback; activities are held through weak references
     * @param callbackList - list of callbacks, activities wrapped in weak references
     * @param galnofenCallback
     * @return if is Activity, check the weak references in callbackList (dropping cleared ones),
     * 							else check callbackList directly
     */
    private boolean containsReference(CopyOnWriteArrayList<GalnofenCallback> callbackList, GalnofenCallback galnofenCallback){
    	if(galnofenCallback instanceof Activity){
    		Iterator<GalnofenCallback> iterator = callbackList.iterator();
    		while(iterator.hasNext()){
    			GalnofenCallback callback = iterator.next();
    			if(callback instanceof CallbackCenter.CallbackReference){
    				if(((CallbackCenter.CallbackReference)callback).get() != null){
    					if(((CallbackCenter.CallbackReference)callback).get() == galnofenCallback){
    						return true;
    					}
    				}else{
    					// Removing while iterating is allowed because CopyOnWriteArrayList
    					// iterators walk a snapshot.
    					callbackList.remove(callback);
    				}
    			}
    		}
    		return false;
    	}else{
    		// Other callbacks are matched by equals.
    		return callbackList.contains(galnofenCallback);
    	}
    }
    
    /**
     * remove reference of weak reference callback from arraylist
     * @param callbackList - arraylist has reference of weak reference callback
     * @param galnofenCallback - callback
     */
    private void removeReference(CopyOnWriteArrayList<GalnofenCallback> callbackList, GalnofenCallback galnofenCallback){
    	if(galnofenCallback instanceof Activity){
    		Iterator<GalnofenCallback> iterator = callbackList.iterator();
    		while(iterator.hasNext()){
    			GalnofenCallback callback = iterator.next();
    			if(callback instanceof CallbackCenter.CallbackReference){
    				if(((CallbackCenter.CallbackReference)callback).get() != null){
    					if(((CallbackCenter.CallbackReference)callback).get() == galnofenCallback){
    						// No break, so every wrapper of this Activity is removed along with
    						// cleared ones.
    						callbackList.remove(callback);
    					}
    				}else{
    					callbackList.remove(callback);
    				}
    			}
    		}
    	}else{
    		callbackList.remove(galnofenCallback);
    	}
    }
    
    /**
     * Implements GalnofenCallback only so that it can sit in the same lists as plain callbacks.
     */
    class CallbackReference extends WeakReference implements GalnofenCallback{
    	public CallbackReference(Activity r) {
    		super(r);
    	}
    }
    
}
