/*
 * A one-shot Task whose countdown is the request's nextAttempt, read once when the retry is built.
 * When it fires, the request goes back through the throttle's add.
 */
package galnofen.android.core.api;

import galnofen.android.core.task.Countdown;
import galnofen.android.core.task.Task;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Puts a request back on the throttle once its delay (seconds) has passed. Each retry has a name of
 * its own, so the next retry of a request is listed while the last one is still in the task list.
 */
public class ApiRetry extends Task {

    private final ApiRequest apiRequest;
    private final ApiRequestThrottle throttle;

    /**
     * Shared by every retry in the process.
     */
    private static final AtomicLong retries = new AtomicLong();

    /**
     * Taken at construction, so successive retries of one request are named ":1", then ":2", and
     * so on.
     */
    private final long retry = retries.incrementAndGet();

    public ApiRetry(ApiRequest apiRequest, ApiRequestThrottle throttle) {
        super(new Countdown(apiRequest.getApiPayload().getNextAttempt()));
        this.apiRequest = apiRequest;
        this.throttle = throttle;
    }

    @Override
    protected void execute() {
        // Goes through add's rules again, so it can be held, or dropped if it is discardable while
        // throttled.
        throttle.add(apiRequest);
    }

    @Override
    public String getName() {
        return "retry:" + apiRequest.getApiPayload().getApiId() + ":" + retry;
    }
}
