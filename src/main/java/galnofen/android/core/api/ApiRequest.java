package galnofen.android.core.api;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.security.ApiCredential;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * One outgoing API call: payload, URI selector, credential and the HttpPost it is sent with. Type
 * is Default unless set.
 */
public class ApiRequest {

    private ApiPayload apiPayload;
    private HttpEntityEnclosingRequestBase httpRequest;
    private ApiURISelector uri;
    private ApiCredential credential;
    private ApiRequestType type = ApiRequestType.Default;

    public enum ApiRequestType {
        Discardable, InitApi, Default
    }

    public ApiRequest() {
        httpRequest = new HttpPost();
        apiPayload = new ApiPayload();
    }

    /**
     * The payload and credential are shared with the source rather than copied, so payload changes
     * affect both requests. Only the URI selector, when set, is cloned, and the copy gets an
     * HttpPost of its own. A null argument leaves every other field null except type, which stays
     * Default.
     */
    public ApiRequest(ApiRequest apiRequest) {
        httpRequest = new HttpPost();
        if (apiRequest != null) {
            this.credential = apiRequest.getCredential();
            this.apiPayload = apiRequest.getApiPayload();
            this.uri = apiRequest.uri != null ? apiRequest.uri.clone() : null;
            this.type = apiRequest.type;
        }
    }

    public void setUri(ApiURISelector uri) {
        this.uri = uri;
    }

    public ApiCredential getCredential() {
        return credential;
    }

    public ApiURISelector getUri() {
        return uri;
    }

    public ApiPayload getApiPayload() {
        return apiPayload;
    }

    public void setApiPayload(ApiPayload apiPayload) {
        this.apiPayload = apiPayload;
    }

    public ApiRequestType getType() {
        return type;
    }

    public void setType(ApiRequestType type) {
        this.type = type;
    }

    /**
     * Prepare the http request for api request execution.
     * 
     * Steps: 1. Sign the request with the credential, if any. 2. Register http request with the
     * next Api URL. 3. Attach the generated json payload.
     * 
     * @return the prepared http request
     * @throws ApiException if the Api URLs are exhausted or the payload cannot be built
     */
    public HttpEntityEnclosingRequestBase prepareHttpApiRequest() throws ApiException {
        if (credential != null) {
            credential.signApiRequest(this);
        }

        // Each call advances the selector, so preparing the request again targets the next URL.
        if (uri != null && uri.hasNext()) {
            httpRequest.setURI(uri.next());
        }
        else {
            throw new ApiException("Api Url has exhausted!");
        }

        try {
            if (apiPayload != null) {

                // The API version is fixed at 8 for every request built here, replacing any
                // earlier value.
                apiPayload.setApiVersion("8");
                StringEntity jsonEntity = new StringEntity(apiPayload.generateRequestPayload(),
                        "UTF-8");
                jsonEntity.setContentType("application/json");
                httpRequest.addHeader("Accept-Encoding", "gzip");
                httpRequest.addHeader("Accept", "application/json");
                httpRequest.setEntity(jsonEntity);
            }
            else {
                throw new ApiException("Api payload missing, while preparing http request");
            }
        }
        catch (Exception e) {
            throw new ApiException(e);
        }

        return httpRequest;
    }

    public HttpEntityEnclosingRequestBase getApiHttpRequest() {
        return httpRequest;
    }

    @Override
    public String toString() {
        return String.format("Api request id:%s uri: %s, method:%s payload: %s",
                apiPayload.getApiId(), uri, apiPayload.getApiMethod(), apiPayload);
    }

    public void setCredential(ApiCredential credential) {
        this.credential = credential;
    }

}
