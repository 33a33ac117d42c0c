/*
 * Contract for receiving a Graph API result: a single method that gets the response as a
 * name-to-value map, a JSON extras object and a FacebookApiException.
 */
package galnofen.android.facebook;

import java.util.Map;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.facebook.exception.FacebookApiException;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public interface FacebookApiCallback extends GalnofenCallback
{
	public void onFacebookApiRespond(Map<String, Object> response, JSONObject extras, FacebookApiException exception);
}
