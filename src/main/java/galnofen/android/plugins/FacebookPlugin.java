package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.internal.NativeProtocol;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.facebook.FacebookApiCallback;
import galnofen.android.facebook.FacebookDialogCallback;
import galnofen.android.facebook.FacebookSessionCallback;
import galnofen.android.facebook.exception.FacebookApiException;
import galnofen.android.facebook.exception.FacebookDialogCancelledException;
import galnofen.android.facebook.exception.FacebookDialogException;
import galnofen.android.facebook.exception.FacebookSessionCancelledException;
import galnofen.android.facebook.exception.FacebookSessionException;
import galnofen.android.optout.OptOutChangeCallback;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FacebookPlugin class.
 * 
 */
@Plugin(version="2.7", ensureExist="android.support.v4.app.Fragment", preload=true)
public class FacebookPlugin extends BasePlugin implements 
		galnofen.android.core.plugin.interfaces.Plugin,
		ActivityLifecycleCallback,
		EnvarsLifecycleCallback, 
		Session.StatusCallback,
		AppEventCallback,
		TrackIapCallback,
		OptOutChangeCallback {

	/*============================================================================
	 * Fields
	 *============================================================================*/
	private static final Logger log = new Logger(
			FacebookPlugin.class);

	private static final String FB_APPID = "appId";

	private static final String API_SETFB = "setFb";

	private static final String FB_JSON = "fb";
	/**
	 * Request codes for message dialogs. onActivityResult matches cached cargo by these codes, and
	 * they differ from 64207, which share and open graph dialogs use.
	 */
	private static final int FB_MSG_REQUEST_CODE = 111;
	private static final int FB_PHOTO_MSG_REQUEST_CODE = 222;
	private static final int FB_OG_MSG_REQUEST_CODE = 333;
	private static final String FB_ACCESSTOKEN = "access_token";
	private static final String FB_EXPIRES = "expires";

	private static final String KEY_IAPTRACKING = "trackIap";
	
	private TokenCachingStrategy tokenCachingStrategy;
	
	private Bundle savedInstanceState;
	
	private AppEventsLogger appEventsLogger;
	
	private String fbAccessToken;
	
	//fb login state
	private AtomicReference<State> loginState = new AtomicReference<State>(State.NONE);
	
	//is login
	private AtomicBoolean isLogin = new AtomicBoolean(false);

	//api
	private ArrayList<FacebookApiProxy> pendingApiProxies = new ArrayList<FacebookPlugin.FacebookApiProxy>();
	//dialog
	private ArrayList<FacebookDialogProxy> pendingDialogProxies = new ArrayList<FacebookPlugin.FacebookDialogProxy>();
	//share dialog
	private ArrayList<FacebookShareDialogProxy> pendingShareDialogProxies = new ArrayList<FacebookPlugin.FacebookShareDialogProxy>();
	//store cargo for msg dialog
	private ArrayList<MsgDialogCargo> msgDialogCargos = new ArrayList<FacebookPlugin.MsgDialogCargo>();
	
	/**
	 * Plugin login state
	 *
	 */
	private enum State {
		/**
		 * NONE means no login flow is running, LOGIN means a login was started by login(), and
		 * REAUTHORISE means a new-permission request is in progress.
		 */
		NONE,
		LOGIN,
		REAUTHORISE
	}//end enum
	
	/**
	 * Init call from core
	 */
	@Override
	public void init() {
		
		remove(FB_JSON);
		
		// The app id is required. Without it, init fails before the API handler is registered or
		// app events start.
		if (!getEnvars().has(FB_APPID)) {
			throw new RuntimeException("Faceobook appId Not found.");
		}
		
		getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new FacebookPluginApiHandler());
		
		//AppEvent Tracking
		AppEventsLogger.activateApp(getGalnofenContext().getContext(),getEnvars().optString(FB_APPID));
		tokenCachingStrategy = new SharedPreferencesTokenCachingStrategy(getGalnofenContext().getContext());
		// Bound to whatever session is active at init, possibly none. onCreate replaces it with
		// one for the current activity and session.
		appEventsLogger = AppEventsLogger.newLogger(getGalnofenContext().getContext(), getEnvars().optString(FB_APPID), Session.getActiveSession());
		setEventOptOut();		
		
	}//end init
	
	@Override
	public void onStart(Activity activity) {
		
		// Registered on start and removed on stop, so each start pairs with one stop.
		if (Session.getActiveSession() != null) {		
			Session.getActiveSession().addCallback(this);
		}	
		
	}//end onStart	
	
	@Override
	public void onStop(Activity activity) {
		
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(this);
		}

	}//end onStop
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		Session session = Session.getActiveSession();
		// Saved so onCreate can restore the session after the activity is recreated.
		Session.saveSession(session, outState);
		
	}//end onSaveInstanceState
	
	
	@Override
	public void onCreate (Activity activity, Bundle savedInstanceState) {
		
		this.savedInstanceState = savedInstanceState;
		
		Session session = Session.getActiveSession();
		appEventsLogger = AppEventsLogger.newLogger(activity, getEnvars().optString(FB_APPID), session);
		
		if (session == null) {
			if (savedInstanceState != null) {
				// A session saved in onSaveInstanceState is restored first. Failing that, a new
				// one is built with the shared-preferences token cache.
				session = Session.restoreSession(activity,
						tokenCachingStrategy,
						this, savedInstanceState);
			}
			if (session == null) {
				String appId = getEnvars().optString(FB_APPID, null);
				if (appId != null) {
					session = new Session.Builder(activity).setApplicationId(appId)
							.setTokenCachingStrategy(tokenCachingStrategy).build();
				}
			}
			if (session != null) {
				Session.setActiveSession(session);
			}
			// Only a session with a cached token is opened here; any other waits for an explicit
			// login.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}

		fbAccessToken = session.getAccessToken();  
		
	}//end onCreate	

	@Override
	public void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data) {
						
		if (Session.getActiveSession() != null) {
			// The session sees every result first, so login and permission flows complete. The
			// message and share checks below then run on the same result.
			Session.getActiveSession().onActivityResult(activity, requestCode,resultCode, data);
		
			// check message dialog result; the cargo of a message dialog
			// is cached and matched by its request code
			if (requestCode == FB_PHOTO_MSG_REQUEST_CODE
					|| requestCode == FB_MSG_REQUEST_CODE
					|| requestCode == FB_OG_MSG_REQUEST_CODE) {

				// get cargo and remove it
				JSONObject cargo = new JSONObject();
				for (MsgDialogCargo c : msgDialogCargos) {
					if (c.requestCode == requestCode) {
						cargo = c.cargo;
						// The break right after removing keeps the for-each from advancing over
						// the modified list. Only the first cargo with this code is consumed; when
						// none is found, an empty object is reported.
						msgDialogCargos.remove(c);
						break;
					}
				}

				// A message dialog counts as done only when its extras say the native dialog
				// completed. Anything else, including a result without data, is reported as an error.
				if (data != null && FacebookDialog.getNativeDialogDidComplete(data.getExtras())) {
					getFacebookDialogCallback().onFacebookDialogRespond(data.getExtras(), cargo, null);
				} else {
					getFacebookDialogCallback().onFacebookDialogRespond(null, cargo, new FacebookDialogException("Facebook Message Dialog error."));
				}
			}
			
			//check dialog result
			FacebookShareDialogProxy shareDialogProxy = null;
			for(FacebookShareDialogProxy proxy : pendingShareDialogProxies) {
				// Share and open graph dialogs both use request code 64207, so several proxies can
				// share a code. The first pending one is taken, and the call id check below
				// decides whether this result is its own or whether it gets cancelled.
				if (proxy.appCall.getRequestCode() == requestCode) {
					shareDialogProxy = proxy;
					break;
				}
			}
			
			if(shareDialogProxy != null) {

				try{
					// if data is null, user has canceled
					if(data == null)
						shareDialogProxy.cancelPendingCall();

					UUID callId = null;
					String callIdString = data
							.getStringExtra("com.facebook.platform.protocol.CALL_ID");
					if (callIdString != null) {
						try {
							// A malformed call id is ignored and leaves callId null, which leads
							// to a cancel below.
							callId = UUID.fromString(callIdString);
						} catch (IllegalArgumentException exception) {
						}
					}

					// cancel if callId is not equal
					if (callId != null
							&& shareDialogProxy.appCall.getCallId().equals(callId))
						shareDialogProxy.handleDialogResult(data);
					else
						shareDialogProxy.cancelPendingCall();

					// The proxy leaves the pending list whether handling the result succeeds or
					// throws.
					pendingShareDialogProxies.remove(shareDialogProxy);
				}catch(Exception e)
				{
					pendingShareDialogProxies.remove(shareDialogProxy);
				}
			}//end if
		}//end if
		
	}//end onActivityResult
	
	private Session initFacebook(Activity activity, Bundle savedInstanceState,
			List<String> permissions, String request) {

		AppEventsLogger.activateApp(activity, getEnvars().optString(FB_APPID));
		
		Session session = Session.getActiveSession();
		if (session == null) {
			if (session == null) {
				session = createNewSession(activity);
			}
			Session.setActiveSession(session);
			// Only a session with a cached token is opened here. Otherwise the caller opens it.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				openSession(activity, permissions, session, request);
			}
		}
		return session;
	}// end initFacebook
	
	private Session createNewSession(Activity activity) {
		return new Session.Builder(activity).setApplicationId(
				getEnvars().optString(FB_APPID)).build();
	}// end createNewSession
	
	/**
	 * return active session
	 * @return active session
	 */
	public Session getActiveSession() {
		return Session.getActiveSession();
	}//end getActiveSession

	@Override
	public void onEnvarsUpdate() {
		onEnvarsChanged();
	}//end onEnvarsUpdate
	
	@Override
	public void onEnvarsLoad() {
		onEnvarsChanged();
	}//end onEnvarsLoad
	
	private void onEnvarsChanged(){
		
		if (getEnvars().optBoolean("debug", false)) {
			Settings.addLoggingBehavior(LoggingBehavior.CACHE);
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
			Settings.setIsDebugEnabled(true);
		} else {
			Settings.removeLoggingBehavior(LoggingBehavior.CACHE);
			Settings.removeLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			Settings.removeLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			Settings.removeLoggingBehavior(LoggingBehavior.REQUESTS);
			Settings.setIsDebugEnabled(false);
		}
		
		//AppEvent Tracking
		setEventOptOut();	
		
	}//end onEnvarsChanged
	
	@Override
	public void call(Session session, SessionState sessionState, Exception exception) {
		
		onSessionStateChange(session, sessionState, exception);
		
	}//end call
	
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {

		
		State loginStateOnEntry = loginState.get();
		
		if (exception == null) {

			// When open, the token is pushed through setFB if it differs from the one read in
			// onCreate. Then the login is reported and queued actions run.
			if (session.isOpened()) {

				// if no fbtok or old fbtok, set it
				if (fbAccessToken == null
						|| !fbAccessToken.equals(session.getAccessToken()))
					setFB();

				// set app event
				AppEventsLogger.activateApp(getGalnofenServices().getActivityLifecycleHandler()
						.getCurrentActivity(), getEnvars().optString(FB_APPID));

				// Login is reported once per transition. Later open states, such as token updates,
				// only run pending actions.
				if (!isLogin.get()) {
					isLogin.set(true);
					getFacebookSessionCallback().onFacebookLogin(null);
				}

				executePendingActions();

				// Reset to NONE only if nothing changed the state in the meantime. Running pending
				// calls may have moved it to REAUTHORISE through a permission request, and that
				// state must last until the request completes.
				if (loginStateOnEntry.equals(loginState.get())) {
					loginState.set(State.NONE);
				}

			}//end if

			if (session.isClosed()) {
				if (isLogin.get()) {
					isLogin.set(false);
					getFacebookSessionCallback().onFacebookLogout(null);
				}
				loginState.set(State.NONE);
			}//end if
		} else {
			// exception
			if (exception instanceof FacebookOperationCanceledException) {
				getFacebookSessionCallback().onFacebookLogin(new FacebookSessionCancelledException("Login cancelled"));
			} else {
				getFacebookSessionCallback().onFacebookLogin(new FacebookSessionException(exception));
			}

			// drop pending api requests when login is cancelled or refused
			if (exception instanceof FacebookOperationCanceledException
					|| exception instanceof FacebookAuthorizationException) {
				// Only cancelled or refused logins drop queued API calls; other errors keep them
				// for the next successful open. Pending dialogs are kept in every case.
				pendingApiProxies.clear();
			}
			loginState.set(State.NONE);
		}//end if
	}//end onSessionStateChange

	 /**
	  * login Facebook
	  * granted permissions can be get from session.getPermissions
	  * @param activity
	  * @param permissions (Optional)
	  * @param request "read" for READ and "publish" for PUBLISH
	  */
	public void login(Activity activity, List<String> permissions, String request) {
		
		// Only one login or reauthorisation runs at a time. A call made meanwhile gets a "Login in
		// progress" error instead of starting a second flow.
		if(loginState.get() == State.NONE)
		{
			loginState.set(State.LOGIN);
			
			// open activity with permissions
			Session session = Session.getActiveSession();
			if (session == null) {
				session = initFacebook(activity, savedInstanceState, permissions,request);
			}

			if (!session.isOpened()) {
				if (!session.isClosed()) {
					openSession(activity, permissions, session, request);
				} else {
					openActiveSession(activity, true, new Session.OpenRequest(
							activity).setCallback(this), permissions, request);
				}
			} else {
				// An already open session reports success right away and returns the state to
				// NONE.
				isLogin.set(true);
				loginState.set(State.NONE);
				getFacebookSessionCallback().onFacebookLogin(null);
			}
		}
		else
		{
			getFacebookSessionCallback().onFacebookLogin(new FacebookSessionException("Login in progress"));
		}
	}//end login
	
	/**
	 * Facebook logout
	 */
	public void logout() {

		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			// Closing fires the session callback, which reports the logout. With no session, or
			// one already closed, the logout is reported here directly.
			session.closeAndClearTokenInformation();
		} else {
			isLogin.set(false);
			getFacebookSessionCallback().onFacebookLogout(null);
		}
	}//end logout

	/**
	 * Check if Facebook is login
	 * @return true if login and false if logout
	 */
	public boolean isLoggedIn() {
		
		Session session = Session.getActiveSession();
	    return  session != null ? session.isOpened() : false; 
	    
	}//end isLoggedIn

	//open session
	private void openSession(Activity activity, List<String> permissions,Session session, String request) {
		
		// Any request other than "publish", including "read", opens for read.
		if(request.equals("publish"))
		{
			try{
				session.openForPublish(new Session.OpenRequest(activity).setCallback(this).setPermissions(permissions));
			}catch(Exception e){
				getFacebookSessionCallback().onFacebookLogin(new FacebookSessionException(e));
				loginState.set(State.NONE);
			}
		}
		else
		{
			try{
				// If opening with the given permissions throws, opening is retried with no
				// permissions. Only a second failure is reported.
				session.openForRead(new Session.OpenRequest(activity).setCallback(this).setPermissions(permissions));
			}
			catch(Exception e)
			{
				try{
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				}catch(Exception exception){
					getFacebookSessionCallback().onFacebookLogin(new FacebookSessionException(exception));
					loginState.set(State.NONE);
				}
			}
		}
	}//end openSession

    private Session openActiveSession(Activity activity, boolean allowLoginUI,
            Session.OpenRequest openRequest, List<String> permissions, String request) {
        Session session = createNewSession(activity);
        // login always passes allowLoginUI as true. With false, only a session holding a cached
        // token would be made active and opened; otherwise null is returned.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            openSession(activity, permissions, session, request);
            return session;
        }
        return null;
    }

    //request new permission
 	private void requestNewPermissions(Activity activity,Session session, List<String> permissions) {

 		loginState.set(State.REAUTHORISE);
 		try{
			// Publish permissions are tried first. If the SDK rejects them by throwing, the same
			// list is retried as read permissions. If both throw, the error is reported and the
			// state returns to NONE so later logins are not blocked.
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
					activity, permissions));
 		}catch(Exception e)
 		{
 			try{
 				session.requestNewReadPermissions(new Session.NewPermissionsRequest(
 						activity, permissions));
 				
 			}catch(Exception exception){
 				getFacebookSessionCallback().onFacebookLogin(new FacebookSessionException(exception));
 				loginState.set(State.NONE);
 			}
 			
 		}
 		
 	}//end requestNewPermissions
 	
	/*==================================================================
	 * Proxy objectrunnable calls
	 *==================================================================*/
 	private class FacebookApiProxy implements Request.Callback
	 {
		 private String graphPath;
		 private Bundle parameter;
		 private List<String> permissions;
		 private HttpMethod httpMethod;
		 private JSONObject cargo;
		 
		 private FacebookApiProxy(String graphPath, Bundle parameter, List<String> permissions, HttpMethod httpMethod, JSONObject cargo){
			 this.graphPath = graphPath;
			 this.parameter = parameter;
			 this.permissions = permissions;
			 this.httpMethod = httpMethod;
			 // Missing cargo becomes an empty object, so callbacks always receive one.
			 this.cargo = cargo == null ? new JSONObject() : cargo;
		 }//end constructor
		 
		private void handleAction() {
			Session session = Session.getActiveSession();
			// If the session is not open when this runs, nothing is sent and no callback follows.
			if (session != null && session.isOpened()) {
				Request request = new Request(Session.getActiveSession(), graphPath, parameter, httpMethod,this);
				request.executeAsync();
			}
		}//end handleAction
	
		@Override
		public void onCompleted(Response response) {

			FacebookRequestError error = response.getError();
			if (error != null) {

				getFacebookApiCallback().onFacebookApiRespond(null, cargo,
						new FacebookApiException(error.getRequestStatusCode(),
								error.getErrorCode(), error.getErrorType(), error
										.getErrorMessage()));
			} else {
				getFacebookApiCallback().onFacebookApiRespond(
						response.getGraphObject().asMap(), cargo, null);
			}
		}//end onCompleted
	 }//end inner class FacebookApiProxy
	 
 		/**
		 * Execute Facebook api. We highly recommend that parameter is set as
		 * NULL because the purpose of iting for other api(non-get). You should
		 * just wrapped your api values into graphPath. <p>For
		 * example:</p><pre>executeApi(activity,
		 * "me/feed?message=HelloWorld",null,
		 * Arrays.asList("publish_stream"),HttpMethod.POST, null);</pre>
		 * 
		 * @param activity
		 * @param graphPath
		 * @param params
		 * @param permissions
		 * @param httpMethod
		 * @param cargo
		 */
		public void executeApi(final Activity activity, final String graphPath, final Bundle params, final List<String> permissions, final HttpMethod httpMethod, final JSONObject cargo) {

		activity.runOnUiThread(new Runnable() {

		@Override
		public void run() {

		FacebookApiProxy proxy = new FacebookApiProxy(graphPath, params, permissions, httpMethod, cargo);
		// Added before the session check, so a call waiting on login or on new permissions is
		// found later by executePendingActions. It is removed here only when it runs now.
		pendingApiProxies.add(proxy);

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
		if (permissions == null || hasPermissions(session, permissions)) {
		pendingApiProxies.remove(proxy);
		proxy.handleAction();
		} else {
		// Only one permission request is made at a time. Further calls that need permissions wait
		// in the list until it completes.
		if (loginState.get() != State.REAUTHORISE) {
		requestNewPermissions(activity, session, permissions);
		}
		}//end if
		} else {
				// Login asks for no extra permissions. Once the session opens, the queued call
				// runs again and requests any permissions it still lacks.
				login(activity, null, "read");
				}//end if
				}//end run
				});//end runOnUiThread
				}//end executeApi

				/*==================================================================
				 * Dialog calls
				 *==================================================================*/
		/**
		 * Show a Facebook web dialog. "feed" and "apprequests" use their own
		 * builders, any other action uses the generic builder. Logs in first
		 * when there is no open session.
		 *
		 * @param activity
		 * @param action
		 * @param params
		 * @param cargo
		 */
		public void showDialog(final Activity activity, final String action, final Bundle params, final JSONObject cargo) {

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					FacebookDialogProxy proxy = new FacebookDialogProxy(activity, action, params, cargo);
					pendingDialogProxies.add(proxy);

					Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {
						proxy.handleAction();
						// A dialog that could not be shown stays pending and is retried after the
						// session opens.
						if (proxy.isActionFinished) {
							pendingDialogProxies.remove(proxy);
						}
					} else {
						// A session that exists but is not open is closed and cleared first. Login
						// then sees a closed session and builds a fresh one through
						// openActiveSession instead of reusing it.
						if (session != null) {
							session.closeAndClearTokenInformation();
						}
						login(activity, null, "read");
					}//end if
				}//end run
			});//end runOnUiThread
		}//end showDialog

		private class FacebookDialogProxy implements WebDialog.OnCompleteListener {

			/**
			 * handleAction is reached both from showDialog and from executePendingActions. This
			 * flag keeps one proxy from showing its dialog twice, and tells callers when the proxy
			 * may leave the pending list.
			 */
			private boolean isActionFinished = false;
			private Activity activity;
			private Bundle params;
			private String action;
			private JSONObject cargo;

			private FacebookDialogProxy(Activity activity, String action, Bundle params, JSONObject cargo) {
				this.activity = activity;
				this.params = params;
				this.action = action;
				this.cargo = cargo == null ? new JSONObject() : cargo;
			}// end constructor

			private void handleAction() {

				Session session = Session.getActiveSession();
				if (session != null && session.isOpened() && !isActionFinished) {
					if (action.equalsIgnoreCase("feed")) {
						WebDialog dialog = new WebDialog.FeedDialogBuilder(
								activity, session, params).setOnCompleteListener(
								this).build();
						dialog.show();
						isActionFinished = true;
					} else if (action.equalsIgnoreCase("apprequests")) {
						WebDialog dialog = new WebDialog.RequestsDialogBuilder(
								activity, session, params)
								.setOnCompleteListener(this).build();
						dialog.show();
						isActionFinished = true;
					} else {
						WebDialog dialog = new WebDialog.Builder(activity,
								session, action, params).setOnCompleteListener(
								this).build();
						dialog.show();
						isActionFinished = true;
					}
				}//end if
			}// end handleAction

			@Override
			public void onComplete(Bundle values, FacebookException error) {

				if (error == null) {

					if (action.equalsIgnoreCase("feed")) {
						// When the story is posted, echo the success
						// and the post Id.
						final String postId = values.getString("post_id");
						// A feed post counts as done only with a post_id. A missing id means the
						// user cancelled.
						if (postId != null) {
							getFacebookDialogCallback()
							.onFacebookDialogRespond(values, cargo,
									null);
						} else {
							// User clicked the Cancel button
							getFacebookDialogCallback()
							.onFacebookDialogRespond(null, cargo,
									new FacebookDialogCancelledException("canceled"));
						}
					} else if (action.equalsIgnoreCase("apprequests")) {
						// An app request counts as done only with a request id. Any other action
						// counts any non-empty result as done.
						final String requestId = values.getString("request");
						if (requestId != null) {
							getFacebookDialogCallback()
							.onFacebookDialogRespond(values, cargo,
									null);
						} else {
							// User clicked the Cancel button
							getFacebookDialogCallback()
							.onFacebookDialogRespond(null, cargo,
									new FacebookDialogCancelledException("canceled"));
						}// end if
					} else if (!values.isEmpty()) {
						getFacebookDialogCallback().onFacebookDialogRespond(
								values, cargo, null);
					} else {
						// User cancel
						getFacebookDialogCallback()
						.onFacebookDialogRespond(null, cargo,
								new FacebookDialogCancelledException("canceled"));
					}// end if

				} else if (error instanceof FacebookOperationCanceledException) {
					// User clicked the "x" button
					getFacebookDialogCallback().onFacebookDialogRespond(null,
							cargo,
							new FacebookDialogCancelledException("canceled"));
				} else {
					// Generic, ex: network error
					getFacebookDialogCallback().onFacebookDialogRespond(null,
							cargo,new FacebookDialogException(error));
				}
			}// end onComplete
		}// end inner class FacebookDialogProxy
		
	  private class MsgDialogCargo {
			int requestCode;
			private JSONObject cargo;

			MsgDialogCargo(int requestCode, JSONObject cargo) {
				this.requestCode = requestCode;
				this.cargo = cargo;
			}//end constructor
		}//end inner class MsgDialogCargo
		
		/**
		 * Pending native share or open graph action dialog call and its cargo.
		 */
	private class FacebookShareDialogProxy implements FacebookDialog.Callback {

				private FacebookDialog.PendingCall appCall;
				private JSONObject cargo;

				public FacebookShareDialogProxy(FacebookDialog.PendingCall appCall, JSONObject cargo) {
					this.appCall = appCall;
					this.cargo = cargo;
				}//end constructor

				@Override
				public void onComplete(FacebookDialog.PendingCall call, Bundle data) {
					// an explicit user "cancel" gesture is reported as cancelled
					if ("cancel"
							.equals(FacebookDialog
									.getNativeDialogCompletionGesture(data))) {
						getFacebookDialogCallback().onFacebookDialogRespond(
								null, cargo,
								new FacebookDialogCancelledException("Canceled"));
					} else {
						getFacebookDialogCallback().onFacebookDialogRespond(
								data, cargo, null);
					}// end if
				}// end onComplete

				@Override
				public void onError(FacebookDialog.PendingCall call, Exception error, Bundle data) {
					getFacebookDialogCallback().onFacebookDialogRespond(null,
							cargo, new FacebookDialogException(error));
				}// end onError

				void handleDialogResult(Intent data) {
					if (NativeProtocol.isErrorResult(data)) {
						onError(
								appCall,
								NativeProtocol
										.getExceptionFromErrorData(NativeProtocol
												.getErrorDataFromResultIntent(data)),
								data.getExtras());
					} else {
						onComplete(appCall, data.getExtras());
					}// end if
				}// end handleDialogResult

				/**
				 * Builds a reply carrying this call's id, action and protocol version plus an
				 * error type, and feeds it through handleDialogResult. The caller gets one error
				 * response for a call that came back with nothing usable.
				 */
				void cancelPendingCall() {
					Intent pendingIntent = appCall.getRequestIntent();

					// create a dummy intent
					Intent cancelIntent = new Intent();
					if (pendingIntent != null) {
						cancelIntent
								.putExtra(
										"com.facebook.platform.protocol.CALL_ID",
										pendingIntent
												.getStringExtra("com.facebook.platform.protocol.CALL_ID"));
						cancelIntent
								.putExtra(
										"com.facebook.platform.protocol.PROTOCOL_ACTION",
										pendingIntent
												.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
						cancelIntent
								.putExtra(
										"com.facebook.platform.protocol.PROTOCOL_VERSION",
										pendingIntent
												.getIntExtra(
														"com.facebook.platform.protocol.PROTOCOL_VERSION",
														0));
					}// end if

					// brute force handle its cancel
					cancelIntent.putExtra("com.facebook.platform.status.ERROR_TYPE",
							"UnknownError");
					handleDialogResult(cancelIntent);
				}// end cancelPendingCall
			}// end inner class FacebookShareDialogProxy

	/*==================================================================
	 * API handler
	 *==================================================================*/
	 class FacebookPluginApiHandler extends BaseApiHandler implements ApiHandler
	 {
	
		@Override
		public String getApiMethod() {
			return API_SETFB;
		}

		@Override
		public void handleResponse(Api api,
				ApiPayload apiPayload) {

		}//end handleResponse

		@Override
		public void handleFailure(Api api,
				ApiPayload apiPayload) {
			
			log.w("api Failed");

		}//end handleFailure
	 }//end FacebookPluginApiHandler

	 /*===============================================================
	 * Iap Conversion
	 *===============================================================*/
	 @Override
	 public void onPurchaseEventRequest(TrackIapInfo iapInfo) {

	}//end onPurchaseEventRequest

	@Override
	public void onPurchaseEventComplete(TrackIapInfo iapInfo) {
		
		// Purchases are logged only when trackIap is on and the currency is a known ISO 4217 code.
		// A null currency is skipped silently; an unknown one is logged and skipped.
		if(getEnvars().optBoolean(KEY_IAPTRACKING, false))
		{
			if(iapInfo.getCurrency() != null)
			{
				try{
					Currency.getInstance(iapInfo.getCurrency());
				}catch(IllegalArgumentException e)
				{
					log.d("Facebook : currency code not supported");
					return;
				}
				
				appEventsLogger.logPurchase(BigDecimal.valueOf(iapInfo.getPrice()), Currency.getInstance(iapInfo.getCurrency()));	
				log.d("Facebook : iap tracked");
			}
		}//end if
		
	}//end onPurchaseEventComplete

	@Override
	public void onPurchaseEventFail(TrackIapInfo iapInfo,
			HashMap<String, String> params) {

	}//end onPurchaseEventFail

	@Override
	public void onPurchaseEventCancel(TrackIapInfo iapInfo) {

	}//end onPurchaseEventCancel

	@Override
	public void onRestoreEventRequest() {

	}//end onRestoreEventRequest

	@Override
	public void onRestoreEventComplete(HashMap<String, String> params) {

	}//end onRestoreEventComplete

	@Override
	public void onRestoreEventFail(HashMap<String, String> params) {

	}//end onRestoreEventFail
	 	
	/**
	 * canPresent helper
	 * @param context
	 * @return
	 */
	public boolean canPresentOpenGraphActionDialog(Context context) {

			return FacebookDialog.canPresentOpenGraphActionDialog(context,
					FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG);
	
	}// end canPresentOpenGraphActionDialog

	/**
	 * canPresent helper
	 * @param context
	 * @return
	 */
	public boolean canPresentShareDialog(Context context) {

			return FacebookDialog.canPresentShareDialog(context,
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
		
	}// end canPresentShareDialog

	/**
	 * canPresent helper
	 * @param context
	 * @return
	 */
	public boolean canPresentMessageDialog(Context context) {

			return FacebookDialog.canPresentMessageDialog(context,
					FacebookDialog.MessageDialogFeature.MESSAGE_DIALOG);
		
	}// end canPresentMessageDialog

	/**
	 * canPresent helper
	 * @param context
	 * @return
	 */
	public boolean canPresentOpenGraphMessageDialog(Context context) {

			return FacebookDialog.canPresentOpenGraphMessageDialog(context,
					FacebookDialog.OpenGraphMessageDialogFeature.OG_MESSAGE_DIALOG);
		
	}// end canPresentOpenGraphMessageDialog

	/**
	 * showOpenGraphActionDialog
	 * @param activity
	 * @param params
	 */
	public void showOpenGraphActionDialog(Activity activity,Bundle params, JSONObject cargo) {

			if (FacebookDialog.canPresentOpenGraphActionDialog(activity
					.getApplicationContext(),
					FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG)) {
				Bundle extras = new Bundle();
				extras.putString(
						"com.facebook.platform.extra.APPLICATION_ID",
						this.getEnvars().optString(FB_APPID, null));

				extras.putString(
						"com.facebook.platform.extra.DATA_FAILURES_FATAL",
						params.getString("data_failures_fatal"));

				// Open Graph action type and flattened action data
				if (params.containsKey("action")) {
					try {
						OpenGraphAction action = GraphObject.Factory
								.create(new JSONObject(params
										.getString("action")),
										OpenGraphAction.class);
						extras.putString("com.facebook.platform.extra.ACTION_TYPE", action.getType());
						
						JSONObject jsonAction = action.getInnerJSONObject();
						String jsonString = flattenChildrenOfGraphObject(jsonAction).toString();
						extras.putString("com.facebook.platform.extra.ACTION", jsonString);
					} catch (JSONException e) {
						// Bad action JSON is logged, and the dialog still opens without an action
						// type or action data.
						log.d(e);
					}//end if
				}//end if

				// Specifies which property in the action's data payload should
				// be used
				// when displaying a preview of the published action in a native
				// dialog.
				extras.putString(
						"com.facebook.platform.extra.PREVIEW_PROPERTY_NAME",
						params.getString("previewPropertyName"));

				// Find out version.
				int protocolVersion = NativeProtocol
						.getLatestAvailableProtocolVersionForAction(
								activity,
								"com.facebook.platform.action.request.OGACTIONPUBLISH_DIALOG",
								new int[] { 20130618 });

				// Uses the same request code as showShareDialog. onActivityResult tells the two
				// apart by call id.
				FacebookDialog.PendingCall appCall = new FacebookDialog.PendingCall(
						64207);
				Intent intent = NativeProtocol
						.createPlatformActivityIntent(
								activity,
								appCall.getCallId().toString(),
								"com.facebook.platform.action.request.OGACTIONPUBLISH_DIALOG",
								protocolVersion,
								params.getString("applicationName"),
								extras);

				// Registered before the activity starts, so the result can find its proxy.
				pendingShareDialogProxies.add(new FacebookShareDialogProxy(
						appCall, cargo));
				activity.startActivityForResult(intent,
						appCall.getRequestCode());

			} else {
				// The open graph dialog has no web fallback, so the caller gets an error response.
				getFacebookDialogCallback().onFacebookDialogRespond(
						null,
						cargo,
						new FacebookDialogException(
								"Facebook open graph action dialog is not supported."));
			}// end if canPresentOpenGraphActionDialog
	
	}// end showOpenGraphActionDialog

	/**
	 * showShareDialog
	 * @param activity
	 * @param params
	 */
	public void showShareDialog(Activity activity, Bundle params, JSONObject cargo) {

		if (FacebookDialog.canPresentShareDialog(
				activity.getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

			Bundle extras = new Bundle();
			extras.putString(
					"com.facebook.platform.extra.APPLICATION_ID",
					this.getEnvars().optString(FB_APPID, null));

			// Params are optional here. With none, only the app id is sent and no application name
			// is given.
			if (params != null) {
				extras.putString("com.facebook.platform.extra.TITLE",
						params.getString("name"));
				extras.putString("com.facebook.platform.extra.SUBTITLE",
						params.getString("caption"));
				extras.putString("com.facebook.platform.extra.DESCRIPTION",
						params.getString("description"));
				extras.putString("com.facebook.platform.extra.LINK",
						params.getString("link"));
				extras.putString("com.facebook.platform.extra.IMAGE",
						params.getString("picture"));
				extras.putString("com.facebook.platform.extra.PLACE",
						params.getString("place"));
				extras.putString("com.facebook.platform.extra.REF",
						params.getString("ref"));
				extras.putString(
						"com.facebook.platform.extra.DATA_FAILURES_FATAL",
						params.getString("data_failures_fatal"));
			}// end if

			// Find out version.
			int protocolVersion = NativeProtocol
					.getLatestAvailableProtocolVersionForAction(
							activity,
							"com.facebook.platform.action.request.FEED_DIALOG",
							new int[] { 20130618 });

			FacebookDialog.PendingCall appCall = new FacebookDialog.PendingCall(
					64207);
			Intent intent = NativeProtocol
					.createPlatformActivityIntent(
							activity,
							appCall.getCallId().toString(),
							"com.facebook.platform.action.request.FEED_DIALOG",
							protocolVersion,
							params != null ? params.getString("applicationName") : null,
							extras);

			pendingShareDialogProxies.add(new FacebookShareDialogProxy(appCall,
					cargo));
			activity.startActivityForResult(intent, appCall.getRequestCode());
		} else {
			// When the native share dialog is unavailable, the web feed dialog is used with the
			// same params and cargo.
			showDialog(activity, "feed", params, cargo);
		}// end if
	}// end showShareDialog

	// Child values of the action other than "image" are flattened: nested
	// objects not marked with fbsdk:create_object are replaced by their id
	// or url, arrays are flattened element by element.
	private JSONObject flattenChildrenOfGraphObject(JSONObject graphObject) {

		try {
			// work on a copy of the graph object
			JSONObject graphObjectCopy = new JSONObject(graphObject.toString());
			Iterator<String> keys = graphObjectCopy.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				//special case for image 
				//cannot flatten image
				if(!key.equalsIgnoreCase("image"))
				{
					Object object = graphObjectCopy.get(key);
					object = flattenObject(object);
					graphObjectCopy.put(key, object);
				}
			}//end while
			
			return graphObjectCopy;
		} catch (JSONException e) {
			throw new FacebookException(e);
		}
	}//end flattenChildrenOfGraphObject

	// An object not marked with fbsdk:create_object becomes its id or url;
	// an array is flattened element by element.
	private Object flattenObject(Object object) throws JSONException {

		if (object == null) {
			return null;
		} else if (object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) object;
			// For example, {"id":"42","title":"t"} becomes "42", {"url":"u"} becomes "u", and
			// [{"id":"1"},"a"] becomes ["1","a"]. An object marked fbsdk:create_object, or one
			// with neither id nor url, is kept whole.
			boolean createObject = jsonObject.optBoolean("fbsdk:create_object", false);
			if (!createObject) {
				if (jsonObject.has("id")) {
					return jsonObject.getString("id");
				} else if (jsonObject.has("url")) {
					return jsonObject.getString("url");
				}
			}//end if
		} else if (object instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) object;
			JSONArray jsonArrayCopy = new JSONArray();
			for (int i = 0, len = jsonArray.length(); i < len; i++) {
				jsonArrayCopy.put(flattenObject(jsonArray.get(i)));
			}//end for loop
			return jsonArrayCopy;
		}//end if

		return object;
	}//end flattenObject
	
	private void executePendingActions()
	{
		
		// API calls run before dialogs.
		if (pendingApiProxies.size() > 0) {
			// The proxies are taken off the list first and a copy is walked: executeApi runs at
			// once on the UI thread and may queue a proxy again. After a fresh login a proxy goes
			// back through executeApi, so its permissions are checked again. After a
			// reauthorisation it runs directly. In any other state it is dropped.
			ArrayList<FacebookApiProxy> proxies = new ArrayList<FacebookApiProxy>(pendingApiProxies);
			pendingApiProxies.clear();
			for (FacebookApiProxy proxy : proxies) {
				if (loginState.get() == State.LOGIN) {
					executeApi(getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity(), proxy.graphPath, proxy.parameter, proxy.permissions, proxy.httpMethod, proxy.cargo);
				} else if (loginState.get() == State.REAUTHORISE) {
					proxy.handleAction();
				}
			}//end for
		}//end if

		if (pendingDialogProxies.size() > 0) {
			Iterator<FacebookDialogProxy> iterator = pendingDialogProxies.iterator();
			while (iterator.hasNext()) {
				FacebookDialogProxy proxy = iterator.next();
				// Dialogs that still cannot be shown stay for the next pass.
				proxy.handleAction();
				if (proxy.isActionFinished) {
					iterator.remove();
				}//end if
			}//end while
		}//end if
	}//end executePendingActions
	
	private boolean hasPermissions(Session session, List<String> permissions)
	{
		// An empty list always passes. A null list is handled by the caller before this point.
		return session.getPermissions().containsAll(permissions);
	}//end hasPermissions
	
	private FacebookSessionCallback getFacebookSessionCallback() {
		
		return getCallbackCenter().getCallback(
				FacebookSessionCallback.class);
		
	}//end getFacebookSessionCallback
	
	private FacebookApiCallback getFacebookApiCallback() {
		
		return getCallbackCenter().getCallback(
				FacebookApiCallback.class);
		
	}//end getFacebookApiCallback
	
	private FacebookDialogCallback getFacebookDialogCallback() {
		
		return getCallbackCenter().getCallback(
				FacebookDialogCallback.class);
		
	}//end getFacebookDialogCallback

	@Override
	public void onEvent(String eventName, Map<String, String> dimensions,Activity activity) {

		try{
			Bundle bundle = new Bundle();
			// Null or empty dimensions log the event with an empty bundle. SDK exceptions are
			// logged and dropped.
			if(dimensions != null && dimensions.size() > 0)
			{
				Iterator<String> iterator = dimensions.keySet().iterator();
				while(iterator.hasNext()) {
					String key = iterator.next();
					bundle.putString(key, dimensions.get(key));
				}//end while
			}//end if	
			appEventsLogger.logEvent(eventName, bundle);
		}catch(FacebookException e)
		{
			log.d(e.getMessage());
		}
		
	}//end onEvent
	
	@Override
	public void onOptOutChange() {
		
		setEventOptOut();
		
	}//end onOptOutChange
	
	private void setEventOptOut()
	{
		// Event and data usage is limited only when supportOptOut (true by default) is on and the
		// opt-out service's usage-tracking flag is true.
		Settings.setLimitEventAndDataUsage(
				getGalnofenContext().getContext(),
				getEnvars().optBoolean("supportOptOut", true)
		&& getGalnofenServices().getOptOut().getUsageTracking());
	}//end setEventOptOut
	
	private void setFB() {

		// Runs only with an active session, a token and a positive expiration time. The expiry is
		// sent in seconds: an expiration 5,000,000 ms after the epoch goes out as 5,000.
		try {
			// get access_token and expires
			if (Session.getActiveSession() != null && Session.getActiveSession().getAccessToken() != null
					&& Session.getActiveSession().getExpirationDate().getTime() > 0) {
				// read whole profile obj and send to server
				Request request = new Request(Session.getActiveSession(), "me", null, HttpMethod.GET,
						new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								try {

									getGalnofenServices().getApiManager().execute(
											API_SETFB,
											new JSONObject()
													.put("fbtok",
															Session.getActiveSession()
																	.getAccessToken())
													.put(FB_EXPIRES,
															TimeUnit.MILLISECONDS
																	.toSeconds(Session
																			.getActiveSession()
																			.getExpirationDate()
																			.getTime()))
													.put("profile", response.getGraphObject().getInnerJSONObject()));

								} catch (Exception e) {
									// Any failure here, such as a response without a graph object,
									// is only printed and nothing is sent.
									e.printStackTrace();
								}
							}// end onCompleted
						});// end callback
				request.executeAsync();
			}
		} catch (Exception e) {
			log.d(e);
		}

	}// end setFB
}// end class FacebookPlugin
