/*
 * Plain holder filled through its setters. Until a setter is called, the JSON fields and strings
 * are null and shouldRetry is false.
 */
package galnofen.android.core.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "error" object of a response or of one of its results.
 */
public class ApiError {

    private JSONObject errorInfo;
    private JSONArray extraInfo;
    private String type;
    private String subtype;
    private boolean shouldRetry;

    public ApiError() {
    }

    public JSONObject getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(JSONObject errorInfo) {
        this.errorInfo = errorInfo;
    }

    public JSONArray getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(JSONArray extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public boolean isShouldRetry() {
        return shouldRetry;
    }

    public void setShouldRetry(boolean shouldRetry) {
        this.shouldRetry = shouldRetry;
    }

    @Override
    public String toString() {
        // Prints only type, subtype and the retry flag; errorInfo and extraInfo are left out.
        return String.format("ApiError{type=%s, subType=%s, shouldRetry=%s}", type, subtype, shouldRetry);
    }
}
