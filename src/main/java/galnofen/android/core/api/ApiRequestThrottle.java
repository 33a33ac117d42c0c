/*
 * Sits between callers and the listener that executes API calls. submit and add either dispatch a
 * request at once or queue it. start, stopServerThrottle and each finished call (onApiSuccess,
 * onApiFail) run flush, which releases the queue. NopTask calls onTick once a second to pace
 * throttled requests and to count idle time. All flags, counters and the queue are guarded by this
 * object's lock. The listener is always called outside that lock.
 */
package galnofen.android.core.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.Logger;

/**
 * Holds requests until the init reply starts it. Init requests always pass. While the back end
 * asks for a throttle, requests are held and let through one every THROTTLE_SECONDS, and a
 * discardable one is dropped; when the throttle ends, the held ones go at once. After IDLE_SECONDS
 * without a request, a tick asks for a "nop" call.
 */
public class ApiRequestThrottle implements GalnofenCallback {

    public static final int THROTTLE_SECONDS = 3;
    public static final int IDLE_SECONDS = 300;
    private static final Logger log = new Logger(ApiRequestThrottle.class);

    private final ApiRequestThrottleListener listener;
    private final GalnofenContext galnofenContext;
    private final NopTask nop;
    /**
     * Held requests in arrival order.
     */
    private final List<ApiRequest> queue = new ArrayList<ApiRequest>();
    private boolean started = false;
    private boolean serverThrottle = false;
    /**
     * Ticks since the last dispatch; every dispatch resets it.
     */
    private int idleSeconds = 0;
    /**
     * Ticks since the last paced release; it counts only while throttled with a non-empty queue.
     */
    private int heldSeconds = 0;

    public ApiRequestThrottle(ApiRequestThrottleListener listener, GalnofenContext galnofenContext, NopTask nop) {
        this.listener = listener;
        this.galnofenContext = galnofenContext;
        this.nop = nop;
        // Wires the clock back to this throttle; until then, NopTask ignores its ticks.
        nop.setThrottle(this);
    }

    /**
     * A new call.
     */
    public void submit(ApiRequest apiRequest) {
        // Identical to add: new and retried requests follow the same rules.
        add(apiRequest);
    }

    /**
     * A call coming back for another attempt.
     */
    public void add(ApiRequest apiRequest) {
        synchronized (this) {
            if (apiRequest.getType() != ApiRequest.ApiRequestType.InitApi && (!started || serverThrottle)) {
                // Discarding happens only while throttled. Before start, discardable requests are
                // kept in the queue.
                if (serverThrottle && apiRequest.getType() == ApiRequest.ApiRequestType.Discardable) {
                    log.d("throttled, discarding %s", apiRequest.getApiPayload().getApiMethod());
                } else {
                    queue.add(apiRequest);
                }
                return;
            }
        }
        // Runs after the lock is released, so the listener's work never blocks other threads
        // calling into the throttle.
        dispatch(apiRequest);
    }

    /**
     * Returns a copy; a null method matches nothing.
     */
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
        // Releases everything queued before start.
        flush();
    }

    public void startServerThrottle() {
        synchronized (this) {
            serverThrottle = true;
            // Resetting the counter makes the first paced release come THROTTLE_SECONDS ticks
            // after the throttle begins.
            heldSeconds = 0;
        }
    }

    public void stopServerThrottle() {
        synchronized (this) {
            serverThrottle = false;
        }
        flush();
    }

    public void onApiSuccess(ApiRequest apiRequest, ApiResponse apiResponse) {
        // Releases held requests after each call; does nothing before start or while throttled.
        flush();
    }

    public void onApiFail(ApiRequest apiRequest) {
        flush();
    }

    /**
     * One second has passed. Returns true when the API has been idle for IDLE_SECONDS.
     */
    boolean onTick() {
        ApiRequest next = null;
        synchronized (this) {
            if (!started) {
                return false;
            }
            // For example, with the throttle on and queue [A, B], ticks 1 and 2 only count up,
            // tick 3 dispatches A, and tick 6 dispatches B.
            if (serverThrottle && !queue.isEmpty() && ++heldSeconds >= THROTTLE_SECONDS) {
                heldSeconds = 0;
                next = queue.remove(0);
            }
        }
        if (next != null) {
            dispatch(next);
            // A paced release counts as activity, so this tick adds no idle time.
            return false;
        }
        synchronized (this) {
            // After IDLE_SECONDS ticks with no dispatch, returns true once and starts counting
            // again from zero.
            if (++idleSeconds < IDLE_SECONDS) {
                return false;
            }
            idleSeconds = 0;
            return true;
        }
    }

    private void flush() {
        List<ApiRequest> ready;
        synchronized (this) {
            if (!started || serverThrottle || queue.isEmpty()) {
                return;
            }
            // Copies and clears the queue under the lock, then dispatches in order outside it.
            ready = new ArrayList<ApiRequest>(queue);
            queue.clear();
        }
        for (ApiRequest request : ready) {
            dispatch(request);
        }
    }

    private void dispatch(ApiRequest apiRequest) {
        synchronized (this) {
            idleSeconds = 0;
        }
        listener.executeApiRequest(apiRequest);
    }
}
