/*
 * ApiRequestThrottle calls executeApiRequest outside its own lock, once for each request it lets
 * through.
 */
package galnofen.android.core.api;

/**
 * Where the throttle hands the requests it lets through, or gives up on.
 */
public interface ApiRequestThrottleListener {
    public void executeApiRequest(ApiRequest apiRequest);

    public void failApiRequest(ApiRequest apiRequest);
}
