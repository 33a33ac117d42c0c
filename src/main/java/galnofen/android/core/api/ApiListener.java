package galnofen.android.core.api;

import java.util.List;

import galnofen.android.GalnofenException;

/**
 * 
 * Users implement this interface to handle callbacks for when an Api succeeds
 * or fails.
 * 
 */
public abstract interface ApiListener {

	
	/**
	 * This is called when an Api fails. This method is
	 * only called when all fall back url fails.
	 * 
	 * @param api
	 * @param list the recent exceptions
	 */
	public void apiFailed(Api api, List<GalnofenException> list);
	
	/**
	 * This is called when an Api is successfully sent.
	 * @param api The Api object for this Api call
	 */
	public void apiSuccess(Api api);

}
