package galnofen.android.core.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.Logger;

/**
 * Holds requests until the init reply starts it, and while the back end asks for a throttle.
 * Init requests always pass. A discardable request met by a server throttle is dropped. Every
 * request let through re-arms the idle "nop" timer.
 */
public class ApiRequestThrottle implements GalnofenCallback {

    private static final Logger log = new Logger(ApiRequestThrottle.class);

    private final ApiRequestThrottleListener listener;
    private final GalnofenContext galnofenContext;
    private final NopTask nop;
    private final List<ApiRequest> queue = new ArrayList<ApiRequest>();
    private boolean started = false;
    private boolean serverThrottle = false;

    public ApiRequestThrottle(ApiRequestThrottleListener listener, GalnofenContext galnofenContext, NopTask nop) {
        this.listener = listener;
        this.galnofenContext = galnofenContext;
        this.nop = nop;
        this.nop.getCountdown().pause();
    }

    /**
     * A new call.
     */
    public void submit(ApiRequest apiRequest) {
        add(apiRequest);
    }

    /**
     * A call coming back for another attempt.
     */
    public void add(ApiRequest apiRequest) {
        synchronized (this) {
            if (apiRequest.getType() != ApiRequest.ApiRequestType.InitApi && (!started || serverThrottle)) {
                if (serverThrottle && apiRequest.getType() == ApiRequest.ApiRequestType.Discardable) {
                    log.d("throttled, discarding %s", apiRequest.getApiPayload().getApiMethod());
                } else {
                    queue.add(apiRequest);
                }
                return;
            }
        }
        dispatch(apiRequest);
    }

    public synchronized Collection<ApiRequest> getApiRequest(String method) {
        List<ApiRequest> found = new ArrayList<ApiRequest>();
        for (ApiRequest request : queue) {
            if (method != null && method.equals(request.getApiPayload().getApiMethod())) {
                found.add(request);
            }
        }
        return found;
    }

    public void start() {
        synchronized (this) {
            started = true;
        }
        nop.getCountdown().resume();
        flush();
    }

    public void startServerThrottle() {
        synchronized (this) {
            serverThrottle = true;
        }
    }

    public void stopServerThrottle() {
        synchronized (this) {
            serverThrottle = false;
        }
        flush();
    }

    public void onApiSuccess(ApiRequest apiRequest, ApiResponse apiResponse) {
        flush();
    }

    public void onApiFail(ApiRequest apiRequest) {
        flush();
    }

    private void flush() {
        List<ApiRequest> ready;
        synchronized (this) {
            if (!started || serverThrottle || queue.isEmpty()) {
                return;
            }
            ready = new ArrayList<ApiRequest>(queue);
            queue.clear();
        }
        for (ApiRequest request : ready) {
            dispatch(request);
        }
    }

    private void dispatch(ApiRequest apiRequest) {
        nop.getCountdown().reset();
        listener.executeApiRequest(apiRequest);
    }
}
