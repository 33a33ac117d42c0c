/*
 * Holds one call's JSON envelope: method, version, id, header, network status, params, session,
 * error and retry counters. generateRequestPayload serializes the outgoing fields and keeps the
 * result as payload. processResponse parses a reply, restores id, method, params, retry counters,
 * session and error, and keeps the raw object as payload. The retry counters travel in params
 * under a "retry" object with "remaining" and "delay", so they are written with each request and
 * read back from each reply.
 */
package galnofen.android.core.api;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.network.NetworkStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiPayload {

    private static final String KEY_API_ROOT_METHOD = "method";
    private static final String KEY_API_ROOT_API_VERSION = "api";
    private static final String KEY_API_ROOT_API_ID = "id";
    private static final String KEY_API_ROOT_HEADER = "header";
    private static final String KEY_API_ROOT_NETWORK = "network";
    private static final String KEY_API_ROOT_PARAMS = "params";
    private static final String KEY_API_ROOT_SESSION = "session";
    private static final String KEY_API_ROOT_API_ERROR = "error";
    private static final String KEY_API_RETRY = "retry";
    private static final String KEY_API_RETRY_ATTEMPTS = "remaining";
    private static final String KEY_API_RETRY_NEXTATTEMPT = "delay";

    private String apiVersion;
    private String apiMethod;
    private String apiId;
    private NetworkStatus networkStatus;
    private ApiHeader apiHeader;
    private ApiSession apiSession;
    private ApiError apiError;
    private ApiParams apiParams;
    private JSONObject payload = new JSONObject();

    public String generateRequestPayload() throws ApiException {
        JSONObject payloadDraft = new JSONObject();
        try {
            payloadDraft.put(KEY_API_ROOT_API_VERSION, apiVersion);
            payloadDraft.put(KEY_API_ROOT_METHOD, apiMethod);
            payloadDraft.put(KEY_API_ROOT_API_ID, apiId);
            // Header, network status and session are written only when set.
            if (apiHeader != null) {
                payloadDraft.put(KEY_API_ROOT_HEADER, apiHeader.toJson());
            }

            if (networkStatus != null) {
                payloadDraft.put(KEY_API_ROOT_NETWORK, networkStatus.toJson());
            }

            JSONObject retry = new JSONObject().put("remaining", attemptsRemaining)
                    .put("delay", nextAttempt);
            // The retry object is written into the caller's ApiParams itself, so it stays there
            // after this call. Without params, a fresh object holds only retry; for example,
            // remaining 2 and delay 3 give params {"retry":{"remaining":2,"delay":3}}.
            if (apiParams != null) {
                apiParams.addParams("retry", retry);
                payloadDraft.put(KEY_API_ROOT_PARAMS, apiParams.getParams());
            }
            else {
                payloadDraft.put(KEY_API_ROOT_PARAMS, new JSONObject().put("retry", retry));
            }
            if (apiSession != null) {
                payloadDraft.put(KEY_API_ROOT_SESSION, apiSession.getSession());
            }

            // payload is replaced only after every put has succeeded. A JSONException leaves the
            // previous payload in place.
            payload = payloadDraft;
        }
        catch (JSONException e) {
            throw new ApiException(e);
        }

        return payload.toString();
    }

    public void processResponse(String payloadJsonString) throws ApiException {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(payloadJsonString);
            processResponse(jsonObject);
        }
        catch (JSONException e) {
            throw new ApiException("Cannot parse Json");
        }
    }

    public void processResponse(JSONObject payloadJsonObject) {
        // A missing id or method becomes an empty string, not null.
        apiId = payloadJsonObject.optString(KEY_API_ROOT_API_ID, new String());
        apiMethod = payloadJsonObject.optString(KEY_API_ROOT_METHOD, new String());

        // restore parameter from payload
        JSONObject params = payloadJsonObject.optJSONObject(KEY_API_ROOT_PARAMS);
        if (params != null) {
            // Counters change only when their keys are present; otherwise earlier values are kept.
            apiParams = new ApiParams(params);
            JSONObject retry = apiParams.getParamAsJson("retry");
            if (retry != null) {
                if (retry.has("remaining")) {
                    attemptsRemaining = retry.optInt("remaining");
                }
                if (retry.has("delay")) {
                    nextAttempt = retry.optInt("delay");
                }
            }
        }

        // restore session from payload
        JSONObject session = payloadJsonObject.optJSONObject(KEY_API_ROOT_SESSION);
        // With no session object in the reply, any earlier session is kept.
        if (session != null) {
            ApiSession apiSession = new ApiSession();
            apiSession.setSession(session);
            this.apiSession = apiSession;
        }

        // Restore Error
        JSONObject error = payloadJsonObject.optJSONObject(KEY_API_ROOT_API_ERROR);
        if (error != null) {
            // The error's type comes from "type" and its subtype from "subType". shouldRetry
            // defaults to false when absent.
            ApiError apiError = new ApiError();
            apiError.setErrorInfo(error);

            apiError.setExtraInfo(error.optJSONArray("extraInfo"));
            boolean shouldRetry = error.optBoolean("shouldRetry", false);
            apiError.setType(error.optString("type"));
            apiError.setSubtype(error.optString("subType"));
            apiError.setShouldRetry(shouldRetry);

            this.apiError = apiError;
        }

        // A zero delay becomes 3 seconds. For example, a retry object with only "remaining" and no
        // earlier delay gives nextAttempt 3.
        if (nextAttempt == 0) {
            nextAttempt = 3;
        }
        
        // getPayload then returns the server's JSON rather than a generated request.
        this.payload = payloadJsonObject;

    }

    public ApiError getApiError() {
        return apiError;
    }

    public void setApiError(ApiError apiError) {
        this.apiError = apiError;
    }

    public ApiParams getApiParams() {
        return apiParams;
    }

    public void setApiParams(ApiParams apiParams) {
        this.apiParams = apiParams;
    }

    public ApiSession getApiSession() {
        return apiSession;
    }

    public void setApiSession(ApiSession apiSession) {
        this.apiSession = apiSession;
    }

    public void setApiVersion(String version) {
        apiVersion = version;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public void setNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    public ApiHeader getApiHeader() {
        return apiHeader;
    }

    public void setApiHeader(ApiHeader apiHeader) {
        this.apiHeader = apiHeader;
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public void setApiMethod(String apiMethod) {
        this.apiMethod = apiMethod;
    }

    public String getApiMethod() {
        return this.apiMethod;
    }

    /**
     * This counter has no bounds, so decrementing at zero gives negative values.
     */
    private int attemptsRemaining;

    public int getAttemptsRemaining() {
        return attemptsRemaining;
    }

    public void setAttemptsRemaining(int attemptsRemaining) {
        this.attemptsRemaining = attemptsRemaining;
    }

    public void incrementAttemptsRemaining(int step) {
        attemptsRemaining += step;
    }

    public void decrementAttemptsRemaining(int step) {
        attemptsRemaining -= step;
    }

    /**
     * Stored in seconds, as both TimeUnit overloads below assume.
     */
    private long nextAttempt;

    public long getNextAttempt() {
        return nextAttempt;
    }

    public void setNextAttempt(long nextAttempt) {
        this.nextAttempt = nextAttempt;
    }

    /**
     * For example, 3 converted to milliseconds gives 3000.
     */
    public long getNextAttempt(TimeUnit timeUnit) {
        return timeUnit.convert(nextAttempt, TimeUnit.SECONDS);
    }

    /**
     * Conversion truncates, so 1500 milliseconds is stored as 1.
     */
    public void setNextAttempt(long nextAttempt, TimeUnit timeUnit) {
        this.nextAttempt = TimeUnit.SECONDS.convert(nextAttempt, timeUnit);
    }

    /**
     * Returns false when the payload has no error.
     */
    public boolean shouldRetry() {
        return apiError != null ? apiError.isShouldRetry() : false;
    }

    private ArrayList results;

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getApiId() {
        return apiId;
    }
}
