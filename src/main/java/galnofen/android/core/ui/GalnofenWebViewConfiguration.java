/*
 * Reads a plugin's envars once, in the constructor, into mostly final settings; only the URL
 * interpolation and useMethodInvocation can change later. The style object is owned here and
 * handed out by reference, so callers can give it to GalnofenActivity and style updates stay
 * visible to both.
 */
package galnofen.android.core.ui;

import galnofen.android.util.StringInterpolation;

import org.json.JSONObject;

/**
 * A web view takeover's settings from its plugin's envars: the page's "baseUrl" (interpolated),
 * or else the back-end "method" that answers with the page (default getMoreApps); "style";
 * "useMethodInvocation" (galnofen+hmi links), "checkHost" and "noHistory".
 */
public class GalnofenWebViewConfiguration {
    private final String baseUrl;
    private final String method;
    private final GalnofenViewStyle galnofenViewStyle = new GalnofenViewStyle();
    private boolean useMethodInvocation;
    private final boolean checkHost;
    private final boolean noHistory;
    private StringInterpolation urlStringInterpolation;

    public GalnofenWebViewConfiguration(JSONObject envars) {
        // Null when the key is absent, which selects the back-end method path in
        // shouldUseApiMethod.
        baseUrl = envars.optString("baseUrl", null);
        method = envars.optString("method", "getMoreApps");
        // A missing or non-object "style" leaves the GalnofenViewStyle defaults.
        galnofenViewStyle.update(envars.optJSONObject("style"));
        useMethodInvocation = envars.optBoolean("useMethodInvocation", false);
        checkHost = envars.optBoolean("checkHost", false);
        noHistory = envars.optBoolean("noHistory", false);
    }

    public void setUrlStringInterpolation(StringInterpolation urlStringInterpolation) {
        this.urlStringInterpolation = urlStringInterpolation;
    }

    public String getUrl() {
        // Interpolation runs on each call, not once; with no interpolation set, or no baseUrl, the
        // stored value is returned as is.
        return baseUrl == null || urlStringInterpolation == null ? baseUrl : urlStringInterpolation.interpolateString(baseUrl);
    }

    public String getMethod() {
        return method;
    }

    /**
     * Without a baseUrl the page comes from the back-end method.
     */
    public boolean shouldUseApiMethod() {
        return baseUrl == null;
    }

    public GalnofenViewStyle getGalnofenViewStyle() {
        return galnofenViewStyle;
    }

    public boolean isUseMethodInvocation() {
        return useMethodInvocation;
    }

    public void setUseMethodInvocation(boolean useMethodInvocation) {
        this.useMethodInvocation = useMethodInvocation;
    }

    public boolean shouldCheckHost() {
        return checkHost;
    }

    public boolean isNoHistory() {
        return noHistory;
    }
}
