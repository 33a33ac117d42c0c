/*
 * Turns a response body into payloads. processResults parses the root object into the root payload
 * and each object in "results" into a result. The status code is set separately and never read
 * from the body.
 */
package galnofen.android.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import galnofen.android.core.api.exception.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed response: the root payload (session, error) and one payload for each entry of
 * "results", in order.
 */
public class ApiResponse {

    private int statusCode;
    private ApiPayload apiPayload;
    private final List<ApiPayload> results = new ArrayList<ApiPayload>();

    public ApiResponse() {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * The body must be a JSON object; each object in its "results" array becomes a result.
     */
    public void processResults(String body) throws ApiException {
        JSONObject root;
        try {
            root = new JSONObject(body);
        } catch (JSONException e) {
            // The JSONException is not kept as the cause.
            throw new ApiException("Cannot parse Json");
        }
        apiPayload = new ApiPayload();
        apiPayload.processResponse(root);
        // Clearing first means a second call replaces the earlier results instead of appending to
        // them.
        results.clear();
        JSONArray array = root.optJSONArray("results");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject result = array.optJSONObject(i);
                // Non-object entries are skipped, so indexes can shift: [{"a":1}, 5, {"b":2}]
                // yields two results.
                if (result != null) {
                    ApiPayload payload = new ApiPayload();
                    payload.processResponse(result);
                    results.add(payload);
                }
            }
        }
    }

    public ApiPayload getApiPayload() {
        return apiPayload;
    }

    public List<ApiPayload> getResults() {
        // A read-only view, not a copy: it reflects later processResults calls.
        return Collections.unmodifiableList(results);
    }
}
