package galnofen.android.core.api;

import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.GalnofenContext;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the header information for the api request.
 * 
 */
public class ApiHeader {

    //cached values for api headers
    private static AtomicReference<String> apiHeaderCahce = new AtomicReference<String>();
    private final static Logger log = new Logger(ApiHeader.class);
    private GalnofenContext context;
    
    /**
     * A null env is accepted; toJson then yields an empty object.
     */
    public ApiHeader(GalnofenContext env){
    	context = env;
    }

    
	/**
	 * Returns a json object with the context's header infos, or an empty one if there is none
	 * @throws JSONException
	 */
	public JSONObject toJson() throws JSONException {
	    // Never returns null: both a missing context and a null result from the context give an
	    // empty JSONObject.
	    JSONObject obj = null;
	    if (context!=null) {
	    	obj = context.toJson();
	    }
	    return (obj!=null) ? obj : new JSONObject();
	}
}
