/*
 * Static entry points for Facebook operations, each gated on Galnofen being ready and the
 * application being authorized before it forwards to the FacebookModule singleton. When the gate
 * fails, the method logs an error and does nothing. Any exception raised on the way is caught and
 * logged at debug level, so no exception ever reaches the caller. Methods that return a value fall
 * back to false or null in both cases, so that result cannot tell "not ready" apart from a genuine
 * negative answer. No state is kept here apart from the logger.
 */
package galnofen.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;

import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.extensions.FacebookModule;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass(generateIOSBridge = false)
public class Facebook {
	private static Logger logger = new Logger(Facebook.class);

	/**
	 * The constants are also chosen by position from incoming JSON (GET=0, POST=1, DELETE=2), so
	 * reordering or inserting one changes what existing requests mean.
	 */
	@AsurClass(iosName = "GalnofenFacebookHTTPMethod")
	public enum HttpMethod
	{
		GET, POST, DELETE
	}
	
	/**
	 * Passes null permissions, so the module alone decides what a plain read login asks for.
	 */
	public static void loginForRead(Activity parentActivity){
		try{
			// isReady is evaluated first, and && short-circuits, so getInstance is never reached
			// while Galnofen is not ready.
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				FacebookModule.getModule().loginForRead(parentActivity,null);
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
	}
	/**
	 * The permission list is handed over unchanged, with no check for null or empty here.
	 */
	public static void loginForRead(Activity parentActivity, List<String> loginPermissions){
		try{
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				FacebookModule.getModule().loginForRead(parentActivity,loginPermissions);
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
	}
	
	
	/**
	 * Same gate and error handling as the read login, but the call goes to the module's publish
	 * login.
	 */
	public static void loginForPublish(Activity parentActivity, List<String> loginPermissions){
		try{
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				FacebookModule.getModule().loginForPublish(parentActivity,loginPermissions);
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
	}
	
	
	/**
	 * Logging out is also refused when the gate fails, so a session cannot be closed through here
	 * before Galnofen is ready.
	 */
	public static void logout(){
		try{
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				FacebookModule.getModule().logout();
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
	}
	
	
	/**
	 * Starts at false, so it returns false when the user is not logged in, when the gate fails,
	 * and when the module throws.
	 */
	public static boolean isLoggedIn(){
		boolean loggedIn = false;
		try{
			
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				loggedIn = FacebookModule.getModule().isLoggedIn();
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
		return loggedIn;
	}
	
	
	/**
	 * The action, parameters and extras are forwarded untouched, and nothing is returned, so any
	 * outcome has to come back some other way.
	 */
	public static void showDialog(Activity parentActivity, String action, Bundle parameters, JSONObject extras){
		try{
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				FacebookModule.getModule().showDialog(parentActivity, action, parameters, extras);
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
	}
	

	public static void showShareDialog( Activity parentActivity,Bundle parameters, JSONObject extras){
		try{
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				FacebookModule.getModule().showShareDialog(parentActivity, parameters, extras);
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
	}
	
	public static void showOpenGraphActionDialog( Activity parentActivity,Bundle parameters, JSONObject extras){
		try{
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				FacebookModule.getModule().showOpenGraphActionDialog(parentActivity, parameters, extras);
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
	}
	
	/**
	 * Defaults to false, which a caller sees in the same way whether the dialog is unsupported,
	 * the gate failed, or an exception was swallowed.
	 */
	public static boolean canPresentOpenGraphActionDialog( Context context){
		boolean can = false;
		try{
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				can = FacebookModule.getModule().canPresentOpenGraphActionDialog(context);
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
		return can;
	}
	
	/**
	 * Same defaulting as the Open Graph check: false covers unsupported, gated and failed cases
	 * alike.
	 */
	public static boolean canPresentShareDialog( Context context){
		boolean can = false;
		try{
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				can = FacebookModule.getModule().canPresentShareDialog(context);
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
		return can;
	}

	/**
	 * Translates this class's HttpMethod into the SDK's enum by explicit comparison; only GET and
	 * POST are tested, so every other value takes the DELETE branch.
	 */
	public static void executeApi(Activity parentActivity, String graphPath,Bundle parameters, List<String> permissions, HttpMethod method, JSONObject extras){
		try{
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				if (method == HttpMethod.GET){
					FacebookModule.getModule().executeApi(parentActivity, graphPath, parameters, permissions, com.facebook.HttpMethod.GET, extras);
				}else if (method == HttpMethod.POST){
					FacebookModule.getModule().executeApi(parentActivity, graphPath, parameters, permissions, com.facebook.HttpMethod.POST, extras);
				}else{
					FacebookModule.getModule().executeApi(parentActivity, graphPath, parameters, permissions, com.facebook.HttpMethod.DELETE, extras);
				}
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
	}
	
	
	/**
	 * Returns null whenever the gate fails or the module throws, so callers must handle null even
	 * when a session could exist.
	 */
	public static Session getActiveSession(){
		Session session = null;
		try{	
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				session = FacebookModule.getModule().getActiveSession();
			}else{
				logger.e("Application is not Authorized or Galnofen is not ready");
			}
		}catch (Exception e) {
			logger.d(e);
		}
		return session;
	}

}
