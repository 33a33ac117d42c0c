package galnofen.android.core.api;

import galnofen.android.core.task.Countdown;
import galnofen.android.core.task.Task;

/**
 * Puts a request back on the throttle once its delay (seconds) has passed.
 */
public class ApiRetry extends Task {

    private final ApiRequest apiRequest;
    private final ApiRequestThrottle throttle;

    public ApiRetry(ApiRequest apiRequest, ApiRequestThrottle throttle) {
        super(new Countdown(apiRequest.getApiPayload().getNextAttempt()));
        this.apiRequest = apiRequest;
        this.throttle = throttle;
    }

    @Override
    protected void execute() {
        throttle.add(apiRequest);
    }

    @Override
    public String getName() {
        return "retry:" + apiRequest.getApiPayload().getApiId();
    }
}
