/*
 * Reports app events, sessions, install referrals and in-app purchases to the MobileAppTracker
 * library. init sets up the shared tracker from envars, device identifiers and the new-install
 * flag, and requires advertiserId and appKey. The other callbacks use mobileAppTracker, which init
 * assigns. A session is measured on each resume while the plugin is enabled. If the Google Play
 * services module is present but no Google advertising id is known yet, the measurement is
 * deferred through an atomic flag until onGoogleAdvertiserIdReceived delivers an id. Named events
 * become action codes through the "ppa" envar. Completed purchases become "purchase" actions when
 * trackIap is set.
 */
package galnofen.android.plugins;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;

import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.mobileapptracker.Tracker;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.GoogleAdvertiserIdCallback;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.core.services.DeviceId;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload = true, version = "1.6")
public class MobileapptrackingPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin, AppEventCallback, ActivityLifecycleCallback, TrackIapCallback, InstallReferralPlugin, GoogleAdvertiserIdCallback {
    private static final String KEY_ADVERTISERID = "advertiserId";
    private static final String KEY_APPKEY = "appKey";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_IAPTRACKING = "trackIap";
    private static final String KEY_NEWINSTALL = "mobileapptrackingNewInstall";
    private static final String KEY_EMAILTRACKING = "trackEmail";
    private static final String KEY_SITEID = "siteId";    
    private MobileAppTracker mobileAppTracker;
    private Logger log = new Logger(MobileapptrackingPlugin.class);
    /**
     * True while a session measurement waits for a Google advertising id. measureSession sets and
     * clears it, and the id callback consumes it.
     */
    private AtomicBoolean shouldMeasureSessionInGoogleAdIdCallback = new AtomicBoolean(false);

    @Override
    public void init() {
    	// With a null fallback these are null when the key is missing, and init then throws at
    	// startup.
    	String advertiserId = getEnvars().optString(KEY_ADVERTISERID,null);
    	String appKey = getEnvars().optString(KEY_APPKEY,null);
    	boolean debug = getEnvars().optBoolean(KEY_DEBUG,false);
    	if(advertiserId==null){
    		throw new RuntimeException("advertiserId not found");
    	}
    	if(appKey==null){
    		throw new RuntimeException("appKey not found");
    	}
        MobileAppTracker.init(getGalnofenContext().getContext(), advertiserId, appKey);
        mobileAppTracker = MobileAppTracker.getInstance();
        mobileAppTracker.setDebugMode(debug);
        // Debug mode also lets the tracker accept duplicate events.
        mobileAppTracker.setAllowDuplicates(debug);
        // The install id is used as the tracker's user id.
        mobileAppTracker.setUserId(getGalnofenContext().getDeviceId().getInstallId());
        if(getEnvars().optBoolean(KEY_EMAILTRACKING,false)){
        	// The email sent is the SHA-1 of the first email-shaped account name with advertiserId
        	// appended, or "" when no account matches.
        	mobileAppTracker.setUserEmail(getHashedEmail(advertiserId));
        }
        if(getEnvars().has(KEY_SITEID)){
        	mobileAppTracker.setSiteId(getEnvars().optString(KEY_SITEID));
        }
        // Whether this launch is a new install is taken from the app tracker service.
        if (getGalnofenServices().getAppTracker().isNewInstall()) {
            mobileAppTracker.setExistingUser(false);
            log.d("MobileAppTracker: setExistingUser false");
        } else {
            mobileAppTracker.setExistingUser(true);
            log.d("MobileAppTracker: setExistingUser true");
        }
        
        DeviceId deviceId = getGalnofenContext().getDeviceId();
        // The Android id, telephony device id and MAC address are passed only when the fingerprint
        // module class can be loaded.
        if (isDeviceFingerPrintingAvailable()) {
            mobileAppTracker.setAndroidId(deviceId.getAndroidId());
            mobileAppTracker.setDeviceId(deviceId.getTeleponyDeviceId());
            mobileAppTracker.setMacAddress(deviceId.getMacAddress());
        }
        if(isGooglePlayServicesAvailable()){
            String adId = getGalnofenContext().getDeviceId().getGoogleAdId();
            if(adId!=null){
                // The flag passed is the inverse of isGoogleAdIdTrack. The same pairing is used
                // wherever the id is set.
                mobileAppTracker.setGoogleAdvertisingId(adId, !getGalnofenContext().getDeviceId().isGoogleAdIdTrack());
            }

        }
    }
    
    @Override
    public void onGoogleAdvertiserIdReceived(String googldAdId) {
        // Acts only when measureSession deferred a measurement. getAndSet clears the flag in the
        // same step, so a repeated id does not measure a second time.
        if(googldAdId!=null  && shouldMeasureSessionInGoogleAdIdCallback.getAndSet(false)){
            mobileAppTracker.setGoogleAdvertisingId(googldAdId, !getGalnofenContext().getDeviceId().isGoogleAdIdTrack());
            measureSession();
        }
        
    }

    @Override
    public void onEvent(String key, Map<String, String> map, Activity activity) {
    	// Keys without a mapping are only logged. Mapped actions are posted to the services
    	// handler, so measureAction runs there and not on the caller's thread.
    	final String ppaCode = getPpaCodes(key);
    	if(ppaCode!=null){
    		getGalnofenServices().getHandler().post(new Runnable(){

				@Override
				public void run() {
					log.d("Mobileapptracking trackAction %s", ppaCode);
					mobileAppTracker.measureAction(ppaCode);					
				}
    		});
    	}
    	else{
    		log.w("Mobileapptracking actionComplete key: %s mapping not found.",key);
    	}
    }
    
    private String getPpaCodes(String key){
    	 // A new Mappings is built from the current "ppa" envar on every call, so envar changes
    	 // apply to the next event.
    	 return new Mappings(getEnvars().optJSONObject("ppa")).map(key);
    }

    @Override
    public void onResume(Activity activity) {
        if (isEnabled()) {
            // Referral sources are read from the resumed activity before the session is measured.
            mobileAppTracker.setReferralSources(activity);
            measureSession();
            
        }
    }
    
    private void measureSession(){
        // There are three outcomes. If Play services is present and supported and an ad id is
        // known, it measures now. If it is present and supported but no id is known, it only sets
        // the deferral flag. In every other case it measures without an ad id.
        if (isGooglePlayServicesAvailable() && getGalnofenContext().isGooglePlayServiceSupported()) {
            String googleAdId = getGalnofenContext().getDeviceId().getGoogleAdId();
            if(googleAdId!=null){
                shouldMeasureSessionInGoogleAdIdCallback.set(false);
                mobileAppTracker.setGoogleAdvertisingId(googleAdId, !getGalnofenContext().getDeviceId().isGoogleAdIdTrack());
                mobileAppTracker.measureSession();
                log.d("Mobileapptracking trackSession");
                
            }
            else{
                // No measurement is made here; onGoogleAdvertiserIdReceived makes it when an id
                // arrives.
                shouldMeasureSessionInGoogleAdIdCallback.set(true);
                
            }

        }
        else{
            shouldMeasureSessionInGoogleAdIdCallback.set(false);
            mobileAppTracker.measureSession();
            log.d("Mobileapptracking trackSession");
        }
    }
    
    private boolean isDeviceFingerPrintingAvailable(){
        boolean available;
        try {
            // Presence is tested by loading the class. An exception such as ClassNotFoundException
            // counts as unavailable.
            getGalnofenContext().getContext().getClassLoader().loadClass("galnofen.android.extensions.DeviceFingerprintModule");
            available = true;
        } catch (Exception e) {
            log.d("DeviceFingerprintModule not avaliable",e);
            available = false;
        }
        return available;
    }
    
    private boolean isGooglePlayServicesAvailable(){
        boolean available;
        try {
            getGalnofenContext().getContext().getClassLoader().loadClass("galnofen.android.extensions.GooglePlayServicesModule");
            available = true;
        } catch (Exception e) {
            log.d("GooglePlayServicesModule not avaliable",e);
            available = false;
        }
        return available;
    }

    @Override
    public void onInstall(Context context, Intent intent) {
        // A new Tracker handles the referrer broadcast directly and does not use mobileAppTracker.
        Tracker tracker = new Tracker();
        tracker.onReceive(context, intent);
        log.d("MobileAppTracker Install Referrer Success");
    }

    @Override
    public void onPurchaseEventRequest(TrackIapInfo trackIapInfo) {
    }

    @Override
    public void onPurchaseEventComplete(final TrackIapInfo trackIapInfo) {
        // Purchases are reported only when trackIap is true. The other purchase and restore
        // callbacks do nothing.
        if(getEnvars().optBoolean(KEY_IAPTRACKING,false)){
            // Parse purchase receipt
            String purchaseData = null;
            String signature = null;
            try {
                // The receipt data and signature are kept only when both "signedData" and
                // "signature" are present. Malformed JSON is logged, and the purchase is still
                // reported unsigned.
                String purchaseResponse = trackIapInfo.getPurchaseResponse();
                if (purchaseResponse != null) {
                    JSONObject pJson = new JSONObject(purchaseResponse);
                    if (pJson.has("signedData") && pJson.has("signature")){
                        purchaseData = pJson.optString("signedData");
                        signature = pJson.optString("signature");
                    }
                }
            } catch (JSONException e) {
                log.d(e);
            }

            // SKU and currency must be non-empty, and the currency must be a code Currency
            // accepts; otherwise nothing is sent.
            if (!TextUtils.isEmpty(trackIapInfo.getAppStoreSku()) && !TextUtils.isEmpty(trackIapInfo.getCurrency())) {
                // check currency code
                try {
                    Currency.getInstance(trackIapInfo.getCurrency());
                } catch (IllegalArgumentException e) {
                    log.d("MobileAppTracker : currency code not supported");
                    return;
                }
                // The unit price is the total divided by quantity. It stays 0 when quantity is 0
                // or less, which avoids a division by zero. Example: price 6 with quantity 3 gives
                // 2.
                double unitPrice = 0;
                if (trackIapInfo.getQuantity() > 0) {
                    unitPrice = trackIapInfo.getPrice() / trackIapInfo.getQuantity();
                }
                final MATEventItem item = new MATEventItem(trackIapInfo.getAppStoreSku(),
                        trackIapInfo.getQuantity(),
                        unitPrice,
                        trackIapInfo.getPrice());
                
                // The signed overload is used only when the data, the signature and the
                // transaction id are all present. Otherwise the unsigned form is sent, possibly
                // with a null transaction id.
                if (purchaseData != null && signature != null && trackIapInfo.getTransactionId() != null) {
                    mobileAppTracker.measureAction("purchase",
                            new ArrayList<MATEventItem>() {{
                                add(item);
                            }},
                            trackIapInfo.getPrice(),
                            trackIapInfo.getCurrency(),
                            trackIapInfo.getTransactionId(),
                            purchaseData, signature);
                    log.d("MobileAppTracker trackAction sent");
                } else {
                    mobileAppTracker.measureAction("purchase",
                            new ArrayList<MATEventItem>() {{
                                add(item);
                            }},
                            trackIapInfo.getPrice(),
                            trackIapInfo.getCurrency(),
                            trackIapInfo.getTransactionId());
                    log.d("MobileAppTracker trackAction sent");
                }
            } else {
                log.d("MobileAppTracker : Missing data for iap track");
            }
        }
    }

    @Override
    public void onPurchaseEventCancel(TrackIapInfo trackIapInfo) {
    }

    @Override
    public void onPurchaseEventFail(TrackIapInfo trackIapInfo, HashMap<String, String> result) {
    }

    @Override
    public void onRestoreEventRequest() {
    }

    @Override
    public void onRestoreEventComplete(HashMap<String, String> result) {
    }

    @Override
    public void onRestoreEventFail(HashMap<String, String> result) {
    }
    
    private String getHashedEmail(String key){
    	 // Returns the hash for the first account name that matches the platform email pattern. If
    	 // hashing that name throws, later accounts are tried, and "" is returned when none
    	 // succeeds.
    	 Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    	 Account[] accounts = AccountManager.get(getGalnofenContext().getContext()).getAccounts();
    	     for (Account account : accounts) {
    	       if(emailPattern.matcher(account.name).matches()){
    	    	   try {
					return sha1Encrypt(account.name+key);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    	       }
    	       
    	     }
    	 return "";
    }
  
    /**
     * Hashes the UTF-8 bytes of text with SHA-1 and returns 40 lowercase hex characters.
     */
    public  String sha1Encrypt(String text ) throws NoSuchAlgorithmException, UnsupportedEncodingException{
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");        
        byte[] sha1hash;
        md.update(text.getBytes("UTF-8"));
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    private String convertToHex(byte[] data ) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Each byte gives two hex digits, high nibble first. The do-while body runs twice and
            // switches halfbyte to the low nibble after the first pass. Masking with 0x0F keeps
            // negative bytes within 0..15; for example, 0xAB gives "ab".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
}
