/*
 * Contract for receiving a dialog result: one method that gets the returned values as a Bundle, a
 * JSON extras object and a FacebookDialogException.
 */
package galnofen.android.facebook;

import android.os.Bundle;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.facebook.exception.FacebookDialogException;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public interface FacebookDialogCallback extends GalnofenCallback
{
	public void onFacebookDialogRespond(Bundle values, JSONObject extras, FacebookDialogException exception);
}
