/*
 * Contract for session events: login and logout report through separate methods, each of which
 * gets a FacebookSessionException argument.
 */
package galnofen.android.facebook;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.facebook.exception.FacebookSessionException;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface FacebookSessionCallback extends GalnofenCallback
{
	
	public void onFacebookLogin(FacebookSessionException exception);
	public void onFacebookLogout(FacebookSessionException exception);	
}
