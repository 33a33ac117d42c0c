/*
 * Mutable holder that stores the JSON object as given. The session stays null until setSession is
 * called.
 */
package galnofen.android.core.api;

import org.json.JSONObject;

/**
 * The opaque "session" object the back end sends, sent back with later calls.
 */
public class ApiSession {

    private JSONObject session;

    public ApiSession() {
    }

    public JSONObject getSession() {
        return session;
    }

    public void setSession(JSONObject session) {
        this.session = session;
    }
}
