/*
 * Routes JSON commands registered under the "facebook" method name to a FacebookModule. The web,
 * push, server and event entry points all discard their extra context and call handleInvoke, which
 * dispatches on the "method" field to login, logout, showDialog or executeApi. Each branch reads
 * its own fields, converts permissions and params into the lists and Bundles the module expects,
 * and needs a current activity from the lifecycle handler; without one the request is silently
 * dropped. Dialog and API calls are posted to that activity's UI thread, while login and logout
 * run on the caller's thread.
 */
package galnofen.android.facebook.impl;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import galnofen.android.core.ActivityLifecycleHandler;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.FacebookModule;
import galnofen.android.facebook.Facebook;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookMethodHandler implements MethodHandler {

  private static final Logger log = new Logger(FacebookMethodHandler.class);
  /**
   * Asked for the current activity on every request, so calls always target whichever activity is
   * in front at that moment.
   */
  ActivityLifecycleHandler activityLifecycleHandler;
  private FacebookModule module;
  

  public FacebookMethodHandler(ActivityLifecycleHandler activityLifecycleHandler, final FacebookModule module) {
    this.activityLifecycleHandler = activityLifecycleHandler;
    this.module = module;
    
  }

  @Override
  public String getMethod() {
    // Name under which this handler answers incoming invocations.
    return "facebook";
  }

  @Override
  public void handleWebInvoke(JSONObject json, String webViewId) 
  {
	  // The webViewId is ignored; web calls behave the same as every other source.
	  handleInvoke(json);
  }

  @Override
  public void handlePushInvoke(final JSONObject json) {
	  handleInvoke(json);
  }

  @Override
  public void handleServerInvoke(final JSONObject json) {
	  handleInvoke(json);
  }

  @Override
  public void handleEventInvoke(String eventName, final JSONObject json) 
  {
	  handleInvoke(json);
  }
  
  @Override
  public void handleInvoke(final JSONObject json) {
      // A null payload or a missing "method" is ignored without logging; only an unknown method
      // name is logged.
      if (json != null) {
          String method = json.optString("method", null);
          if (method != null) {
              if ("login".equals(method)) {
              	facebookLogin(json);

              } else if ("logout".equals(method)) {
              	facebookLogout();
              } else if ("showDialog".equals(method)) {
                  facebookDialog(json);
              } else if ("executeApi".equals(method)) {
            	  facebookApi(json);
              } else {
                  log.d("invalid method: " + method);
              }
          }
      }
  }

  /**
   * Does nothing if already logged in. A missing loginType or an empty permission list falls back
   * to a plain read login; for example, {"loginType":"publish"} with no permissions ends up as a
   * read login.
   */
  private void facebookLogin(final JSONObject json) {
      if (!module.isLoggedIn()) {
          final JSONArray permissions = extractPermissionArr(json);
          final  String loginType = json.optString("loginType", null);
          if (activityLifecycleHandler.getCurrentActivity()!= null) {
              if (loginType == null || permissions.length() == 0 ){
                  module.loginForRead(activityLifecycleHandler.getCurrentActivity());
              } else {
            	  if ("read".equals(loginType)) {
                      module.loginForRead(activityLifecycleHandler.getCurrentActivity(), toPermissionList(permissions));
                  } else if ("publish".equals(loginType)) {
                      module.loginForPublish(activityLifecycleHandler.getCurrentActivity(), toPermissionList(permissions));
                  } else {
                      log.d("invalid login type :" + loginType );
                  }
			}
          }
      }
  }

  /**
   * Unlike login, this runs without checking the login state or the current activity.
   */
  private void facebookLogout() {
      module.logout();
  }
  
  private void facebookApi(final JSONObject json) {
      final String graphPath = json.optString("graphPath");
      final JSONArray permissions = extractPermissionArr(json);
      final JSONObject params = json.optJSONObject("params");
      final JSONObject cargo = json.optJSONObject("cargo");
      // Integer.MAX_VALUE marks an absent httpMethod, and such a request is dropped by the check
      // below.
      final int httpMethodNum = json.optInt("httpMethod", Integer.MAX_VALUE);
      if (graphPath != null && httpMethodNum != Integer.MAX_VALUE ) {
          if (activityLifecycleHandler.getCurrentActivity() != null) {
              activityLifecycleHandler.getCurrentActivity().runOnUiThread(new Runnable() {
                  public void run() {
                      try {
                          // Picks the constant by position: 1 gives POST, which then maps to the
                          // SDK's POST by name. An out-of-range number throws, and the catch below
                          // logs it.
                          Facebook.HttpMethod httpMethod = Facebook.HttpMethod.values()[httpMethodNum];
                          com.facebook.HttpMethod method = com.facebook.HttpMethod.valueOf(httpMethod.name());
                          // The current activity is read again when the runnable runs, and a
                          // missing cargo becomes an empty object so the module always receives
                          // non-null extras.
                          module.executeApi(activityLifecycleHandler.getCurrentActivity(), graphPath, toBunble(params), toPermissionList(permissions), method, cargo == null ? new JSONObject() : cargo);
                      } catch (Exception e) {
                          log.d(e);
                      }
                  }
              });
          }
      }
  }
  
  private void facebookDialog(final JSONObject json) {
      final String action = json.optString("action");
      final JSONObject params = json.optJSONObject("params");
      final JSONObject cargo = json.optJSONObject("cargo");
      if (action != null) {
          if (activityLifecycleHandler.getCurrentActivity() != null) {
              // Posted to the UI thread, mirroring the API branch; the activity is looked up again
              // inside the runnable.
              activityLifecycleHandler.getCurrentActivity().runOnUiThread(new Runnable() {
                  public void run() {
                      module.showDialog(activityLifecycleHandler.getCurrentActivity(), action, toBunble(params), cargo == null ? new JSONObject() : cargo);
                  }
              });
          }
      }
  }

  /**
   * Stores every value as a string, so {"limit":5} becomes "limit"="5". A null params object
   * throws inside the try, and an empty Bundle is returned.
   */
  private Bundle toBunble(final JSONObject params) {
      Bundle bundle = new Bundle();
      try {
          Iterator<?> keysItr = params.keys();
          while (keysItr.hasNext()) {
              String key = (String) keysItr.next();
              bundle.putString(key, params.optString(key));
          }
      } catch (Exception e) {
      }
      return bundle;
  }


  /**
   * A null array gives an empty list; each element is converted with optString.
   */
  private List<String> toPermissionList(JSONArray permissions) {
      final List<String> list = new ArrayList<String>();
      if (permissions != null) {
          for (int i = 0; i < permissions.length(); i++) {
              list.add(permissions.optString(i));
          }
      }
      return list;
  }

  /**
   * Accepts either a JSON array or a comma-separated string: "email,user_likes" becomes two
   * entries, with no trimming, so spaces after commas remain. Any other type, or an absent value,
   * gives an empty array.
   */
  private JSONArray extractPermissionArr(JSONObject json) {
      Object permissionsObj = json.opt("permissions");
      JSONArray permissions = new JSONArray();
      if (permissionsObj instanceof JSONArray) {
          permissions = (JSONArray) permissionsObj;
      } else if (permissionsObj instanceof String) {
          permissions = new JSONArray(Arrays.asList(((String) permissionsObj).split(",")));
      }
      return permissions;
  }
}
