/*
 * Resolves a method name to URLs from the latest "apis" configuration. Each level falls back to
 * the next only when it yields no usable URL. ApiURISelectorFactory reads it freshly for each
 * selector.
 */
package galnofen.android.core.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which URLs serve which API method. The configuration is {"apis":{"_":{"urls":[...]},
 * "<method>":{"urls":[...]}}}: a method's own entry, else "_", else Api.getDefaultUrls(), read at
 * the time of the call.
 */
public class ApiRoute {

    private static final Logger log = new Logger(ApiRoute.class);
    private static final String DEFAULT_ROUTE = "_";

    /**
     * Volatile, and always replaced whole, never changed in place, so readers see either the old
     * routes or the new ones without locking.
     */
    private volatile JSONObject apis = new JSONObject();

    /**
     * A new route on the default URLs.
     */
    public static ApiRoute getDefault() {
        return new ApiRoute();
    }

    public void updateConfig(JSONObject config) {
        // A null config, or one without "apis", keeps the previous routes.
        JSONObject newApis = config != null ? config.optJSONObject("apis") : null;
        if (newApis != null) {
            this.apis = newApis;
        }
    }

    public List<URI> getUrls(String method) {
        List<URI> urls = readUrls(method);
        // Empty means the entry is missing, has no "urls", or every URL was bad. For example, with
        // only "_" listing one URL, getUrls("nop") returns that one URL.
        if (urls.isEmpty()) {
            urls = readUrls(DEFAULT_ROUTE);
        }
        if (urls.isEmpty()) {
            // A copy, so callers cannot change the default list through it.
            urls = new ArrayList<URI>(Api.getDefaultUrls());
        }
        return urls;
    }

    private List<URI> readUrls(String method) {
        List<URI> urls = new ArrayList<URI>();
        // A null method matches no route.
        JSONObject route = method != null ? apis.optJSONObject(method) : null;
        JSONArray array = route != null ? route.optJSONArray("urls") : null;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    urls.add(URI.create(array.getString(i)));
                } catch (Exception e) {
                    log.w("bad api url %s", array.opt(i));
                }
            }
        }
        return urls;
    }
}
