package galnofen.android.extensions;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Session;

import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.module.Module;
import galnofen.android.facebook.impl.FacebookMethodHandler;
import galnofen.android.plugins.FacebookPlugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Forwards each Facebook call to the plugin registered as "facebook". Every method catches
 * GalnofenException and logs it instead of throwing, so a missing plugin makes void calls do
 * nothing and queries return false or null.
 */
public class FacebookModule implements Module{
	private static final Logger logger = new Logger(FacebookModule.class);
	private Galnofen galnofen;
	
	@Override
	public void boot(Galnofen galnofen) {		
		// The handler is given both the activity lifecycle handler and this module.
		galnofen.getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(new FacebookMethodHandler(galnofen
				.getGalnofenServices().getActivityLifecycleHandler(), this));
		// Until boot runs, galnofen is null, so any plugin lookup throws NullPointerException,
		// which the GalnofenException catch blocks do not handle.
		this.galnofen = galnofen;	
	}
	/**
	 * A ClassCastException from the lookup is rethrown as ModuleNotFoundException, so callers only
	 * have to handle that one type.
	 */
	public static FacebookModule getModule() throws ModuleNotFoundException{
		try{
			return (FacebookModule) Galnofen.getInstance().getModule(FacebookModule.class);
		}catch(ClassCastException e){
			throw new ModuleNotFoundException(e);
		}
	}
	/**
	 * The plugin is looked up again on every call. If "facebook" maps to another plugin type, the
	 * ClassCastException is not a GalnofenException and is not caught by the callers.
	 */
	private FacebookPlugin getFacebookPlugin() throws GalnofenException{
		return galnofen.getPluginManager().getPlugin("facebook");
	}
	/**
	 * Returns false both when nobody is logged in and when the plugin cannot be reached, so false
	 * does not prove a logged-out state.
	 */
	public boolean isLoggedIn() {
		boolean retval = false;
		try {			
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			retval = facebookPlugin.isLoggedIn();
		} catch (GalnofenException e) {
			logger.e(e);
		}
		return retval;
	}

	/**
	 * login to facebook with access level is read-only and no extra
	 * permissions (Shorthand method for
	 * <code>loginForRead(activity, null);</code>
	 * )<br/>
	 * Will output error log if facebook plugin is not installed properly
	 * 
	 * @param activity
	 */
	public void loginForRead(Activity activity) {
		this.loginForRead(activity, null);
	}

	/**
	 * login to facebook with access level is read-only (Shorthand method for
	 * <code>login(activity, permissions, "read");</code>
	 * )<br/>
	 * Will output error log if facebook plugin is not installed properly
	 * 
	 * @param activity
	 * 
	 * @param permissions
	 */
	public void loginForRead(Activity activity, List<String> permissions) {
		this.login(activity, permissions, "read");
	}

	/**
	 * login to facebook with writable access (Shorthand method for
	 * <code>login(activity, permissions, "publish");</code>
	 * )<br/>
	 * Will output error log if facebook plugin is not installed properly
	 * 
	 * @param activity
	 * 
	 * @param permissions
	 */
	public void loginForPublish(Activity activity, List<String> permissions) {
		this.login(activity, permissions, "publish");
	}

	/**
	 * login to facebook
	 * <p>
	 * Will output error log if facebook plugin is not installed properly
	 * </p>
	 * 
	 * @param activity
	 * @param permissions
	 * @param request
	 */
	public void login(Activity activity, List<String> permissions,
			String request) {
		// The request string reaches the plugin unchanged; loginForRead passes "read" and
		// loginForPublish passes "publish".
		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			facebookPlugin.login(activity, permissions, request);
		} catch (GalnofenException e) {
			logger.e(e);
		}

	}

	/**
	 * Logout from facebook
	 * <p>
	 * Will output error log if facebook plugin is not installed properly
	 * </p>
	 */
	public void logout() {
		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			facebookPlugin.logout();
		} catch (GalnofenException e) {
			logger.e(e);
		}
	}

	/**
	 * show dialog
	 * <p>
	 * Will output error log if facebook plugin is not installed properly
	 * </p>
	 * 
	 * @param activity
	 * @param action
	 * @param parameters
	 * @param cargo
	 */
	public void showDialog(Activity activity, String action, Bundle parameters,
			JSONObject cargo) {
		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			facebookPlugin.showDialog(activity, action, parameters, cargo);
		} catch (GalnofenException e) {
			logger.e(e);
		}
	}

	/**
	 * A failed lookup is only logged, and the caller gets no sign that the dialog was not shown.
	 */
	public void showOpenGraphActionDialog(Activity activity,
			Bundle openGraphAction, JSONObject cargo) {

		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			facebookPlugin.showOpenGraphActionDialog(activity, openGraphAction,
					cargo);
		} catch (GalnofenException e) {
			logger.e(e);
		}

	}

	/**
	 * Like showOpenGraphActionDialog, a failure only reaches the log.
	 */
	public void showShareDialog(Activity activity, Bundle shareContentInfo,
			JSONObject cargo) {
		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			facebookPlugin.showShareDialog(activity, shareContentInfo, cargo);
		} catch (GalnofenException e) {
			logger.e(e);
		}
	}

	/**
	 * check whether the openGraphActionDialog can be presented
	 * <p>
	 * Will output error log if facebook plugin is not installed properly
	 * </p>
	 * 
	 * @param context
	 */
	public boolean canPresentOpenGraphActionDialog(Context context) {
		// Stays false if the lookup or the check throws, so false also covers an unavailable
		// plugin.
		boolean retval = false;
		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			retval = facebookPlugin.canPresentOpenGraphActionDialog(context);
		} catch (GalnofenException e) {
			logger.e(e);
		}
		return retval;

	}

	/**
	 * check whether the share dialog can be presented
	 * <p>
	 * Will output error log if facebook plugin is not installed properly
	 * </p>
	 * 
	 * @param context
	 */
	public boolean canPresentShareDialog(Context context) {
		boolean retval = false;
		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			retval = facebookPlugin.canPresentShareDialog(context);
		} catch (GalnofenException e) {
			logger.e(e);
		}
		return retval;
	}

	/**
	 * 
	 * check whether the message dialog can be presented
	 * <p>
	 * Will output error log if facebook plugin is not installed properly
	 * </p>
	 * 
	 * @param context
	 */
	public boolean canPresentMessageDialog(Context context) {
		boolean retval = false;
		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			retval = facebookPlugin.canPresentMessageDialog(context);
		} catch (GalnofenException e) {
			logger.e(e);
		}
		return retval;
	}

	/**
	 * check whether the open graph message dialog can be presented
	 * <p>
	 * Will output error log if facebook plugin is not installed properly
	 * </p>
	 * 
	 * @param context
	 */
	public boolean canPresentOpenGraphMessageDialog(Context context) {
		boolean retval = false;
		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			retval = facebookPlugin.canPresentOpenGraphMessageDialog(context);
		} catch (GalnofenException e) {
			logger.e(e);
		}
		return retval;
	}

	/**
	 * execute facebook request
	 * <p>
	 * Will output error log if facebook plugin is not installed properly
	 * </p>
	 * 
	 * @param activity
	 * @param graphPath
	 * @param params
	 * @param requestedPermissions
	 * @param httpMethod
	 * @param cargo
	 */
	public void executeApi(Activity activity, String graphPath, Bundle params,
			List<String> requestedPermissions, HttpMethod httpMethod,
			JSONObject cargo) {
		try {
			FacebookPlugin facebookPlugin = getFacebookPlugin();
			facebookPlugin.executeApi(activity, graphPath, params,
					requestedPermissions, httpMethod, cargo);
		} catch (GalnofenException e) {
			logger.e(e);
		}

	}

	/**
	 * Get current active facebook session
	 * <p>
	 * Will output error log if facebook plugin is not installed properly
	 * </p>
	 */
	public Session getActiveSession() {
		// Returns null when the plugin cannot be reached, so null does not mean only that there is
		// no session.
		Session retval = null;
		try {			
			FacebookPlugin faceboookPlugin = getFacebookPlugin();
			retval = faceboookPlugin.getActiveSession();
		} catch (GalnofenException e) {
			logger.e(e);
		}
		return retval;
	}
}
