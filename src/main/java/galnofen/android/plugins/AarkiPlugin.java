/*
 * A webview takeover plugin that accepts only features starting with "offerwall" and builds its
 * page URL from envars. loadTakeover stores the request's param as the offer type, and getEnvars
 * reads that value from the most recent loadTakeover when it formats the base URL. The base URL
 * template, configured or default, gets the appId put in its %s and, when an offer type is set, an
 * "&offer_type=" suffix.
 */
package galnofen.android.plugins;

import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * <h1>AarkiPlugin</h1>
 * <p/>
 * AarkiPlugin -- Plugin for Aarki integration
 * <br>aarki (2.1)
 * <p/>
 * ###Envars Example
 * <pre>
 * {
 *     "plugin": "aarki",
 *     "version": "2.1",
 *     "envars": {
 *         // appId: [required] key for app
 *         "appId": "YOUR_APP_ID",
 *         // baseUrl: [optional] custom base url
 *         "baseUrl": "http://ar.aarki.net/garden?src=%s&device_id={androidId}&user_id={installId}&phone_id={phoneId}"
 *     }
 * }
 * </pre>
 * <p/>
 * ###Feature
 * <ul>
 * <li>offerwall</li>
 * </ul>
 * <p/>
 * ###Feature Params
 * <ul>
 * <li>offerwall</li>
 *     <pre>
 *               offerwall:[
 *                   {
 *                       "param": "offer_type_value"
 *                   }
 *               ]
 *     </pre>
 * </ul>
 */
@Plugin(version = "2.1")
public class AarkiPlugin extends WebviewPlugin implements TakeoverPlugin, galnofen.android.core.plugin.interfaces.Plugin {

    private static final String KEY_APPID = "appId";
    private static final String defaultURL = "http://ar.aarki.net/garden?src=%s&device_id={androidId}&user_id={installId}&phone_id={phoneId}";

    /**
     * Set by each loadTakeover; an empty string means no offer_type suffix is added to the URL.
     */
    private String offerType = "";

    @Override
    public void init() {
        super.init();
    }

    @Override
    public boolean isAvailable(TakeoverRequest request) {
        // A prefix match, so "offerwall.surveys" and "offerwall.ad" count as available.
        if (request.getFeature().length() >= 9 && request.getFeature().substring(0, 9).equals("offerwall")) { //match offerwall, offerwall.surveys, offerwall.ad
            // The feature check passes here; the parent webview plugin makes the final decision.
            return super.isAvailable(request);
        }
        return false;
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest request) {
        // A request without a feature defaults to "offerwall".
        if (request.getFeature() == null) {
            request.setFeature("offerwall");
        }

        return request;
    }

    @Override
    public void loadTakeover(TakeoverRequest request) {

        if (request.getParam() != null) {
            // A null param resets the value to empty so an earlier request's offer type is not
            // reused.
            offerType = request.getParam();
        } else {
            offerType = "";
        }

        String feature = request.getFeature();
        // A null or empty feature is passed to the parent without the prefix check.
        if (feature != null && feature.length() > 0) {
            if (feature.startsWith("offerwall")) {
                super.loadTakeover(request);
            } else {
                // Other features fail: the exception is recorded on the event and reported through
                // the request callback.
                TakeoverException e = new TakeoverException(String.format(TakeoverException.FEATURE_NOT_SUPPORT, request.getFeature()));
                request.getTakeoverEvent().addException(e);
                request.getCallback().onTakeoverFail(request.getTakeoverEvent(), e);
            }
        } else {
            super.loadTakeover(request);
        }
    }

    /**
     * Reassemble the url with offerType parameter.
     */
    @Override
    protected JSONObject getEnvars(){
        try {
            // The template holds one %s for the appId; the default template is used when envars
            // have no base URL.
            String urlFmt = super.getEnvars().optString(BASEURL_KEY, null);
            if (urlFmt == null){
                urlFmt = defaultURL;
            }

            JSONObject parentEnvars = super.getEnvars();
            JSONArray names = parentEnvars.names();
            String[] keys = new String[names.length()];
            for(int i=0; i<names.length(); i++){
                keys[i] = names.getString(i);
            }

            // Copies every parent envars key into a new object, so the put below changes the copy
            // rather than the parent's envars.
            JSONObject newEnvars = new JSONObject(parentEnvars, keys);

            if (offerType.length() > 0){
                // With appId "abc" and offerType "surveys", the %s becomes abc and
                // "&offer_type=surveys" is appended to the formatted URL.
                return newEnvars.put(BASEURL_KEY, String.format(urlFmt, newEnvars.optString(KEY_APPID)) + "&offer_type=" + offerType);
            } else {
                return newEnvars.put(BASEURL_KEY, String.format(urlFmt, newEnvars.optString(KEY_APPID)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error all envars are lost, returning an empty object.
            return new JSONObject();
        }
    }
}
