/*
 * Reads the Google advertising id on a background thread once post-boot jobs start, stores the id
 * and a tracking flag on the device id, and passes the id to the GoogleAdvertiserIdCallback. If
 * anything fails, it marks Google Play services as unsupported. In both cases the worker thread
 * then pops and runs the next post-boot job, so later jobs on the stack wait for this fetch.
 */
package galnofen.android.extensions;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import galnofen.android.Galnofen;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.ChannelManager;
import galnofen.android.core.module.Module;
import galnofen.android.core.plugin.callbacks.GoogleAdvertiserIdCallback;
import galnofen.android.util.Logger;

public class GooglePlayServicesModule implements Module{
	private static final Logger log = new Logger(GooglePlayServicesModule.class);
	
	@Override
	public void boot(final Galnofen galnofen) {
		// Boot only queues this job, and it runs when something pops it from the post-boot stack.
		galnofen.getPostBootJobStack().push(new Runnable() {		
			@Override
			public void run() {				
				// getAdvertisingIdInfo blocks and may not be called on the main thread, so the
				// fetch runs on its own named thread.
				Thread thread = new Thread(new Runnable() {				
					@Override
					public void run() {
						try{
							log.d("REQUESTING Google Advertiser Id");
							final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(galnofen.getGalnofenContext().getContext());
				        	log.d(adInfo.getId());	
				        	galnofen.getGalnofenContext().getDeviceId().setGoogleAdId(adInfo.getId());				        
				        	boolean isLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
				        	// The stored flag is the inverse of limit-ad-tracking: limit on gives
				        	// false.
				        	galnofen.getGalnofenContext().getDeviceId().setGoogleAdIdTrack(!isLimitAdTracking);
				        	CallbackCenter cbc = galnofen.getGalnofenServices().getCallbackCenter();
				        	ChannelManager cm = cbc.getChannelManager();    
				        	GoogleAdvertiserIdCallback cb = galnofen.getGalnofenServices().getCallbackCenter().getCallback(GoogleAdvertiserIdCallback.class, cm.getDefaultChannel(), cm.getSystemChannel());
				        	cb.onGoogleAdvertiserIdReceived(adInfo.getId());   
				        	
				        	log.d("Google Advertiser Id :" + adInfo.getId());
						}catch(Exception e){
							log.w(e);
							try {
								galnofen.getGalnofenContext().setGooglePlayServiceSupported(false);
							} catch (Exception e1) {
								log.e(e1);
							}				
						}
						// continue with the next queued post-boot job (init) once the id is known,
						// so the init header carries it
						if(!galnofen.getPostBootJobStack().empty()){
							galnofen.getPostBootJobStack().pop().run();
						}
					}
				}, "google-advertising-info");
				thread.start();
			}
		});

	}

}
