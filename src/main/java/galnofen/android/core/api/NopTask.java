/*
 * Recurring one-second Task that drives ApiRequestThrottle.onTick. When the throttle reports
 * idleness, it runs a "nop" call through ApiManager. It is useless until a throttle registers
 * itself through setThrottle.
 */
package galnofen.android.core.api;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.task.RecurringCountdown;
import galnofen.android.core.task.Task;
import galnofen.android.util.Logger;

/**
 * The API's one-second clock. Each tick goes to the request throttle, which paces held requests;
 * when the throttle reports the API idle for long enough, a "nop" call keeps the session alive.
 */
public class NopTask extends Task {

    private static final Logger log = new Logger(NopTask.class);

    private final ApiManager apiManager;
    /**
     * Volatile because it is set from the throttle's constructor, which may run on a different
     * thread from the ticks.
     */
    private volatile ApiRequestThrottle throttle;

    public NopTask(ApiManager apiManager) {
        super(new RecurringCountdown(1));
        this.apiManager = apiManager;
    }

    void setThrottle(ApiRequestThrottle throttle) {
        this.throttle = throttle;
    }

    @Override
    protected void execute() {
        // Ticks arriving before a throttle is set are ignored.
        if (throttle != null && throttle.onTick()) {
            try {
                // Runs with null arguments. A failure is only logged, and the next nop comes after
                // another IDLE_SECONDS ticks with no dispatch.
                apiManager.execute("nop", null);
            } catch (ApiException e) {
                log.d(e);
            }
        }
    }

    @Override
    public String getName() {
        return "api:noptimer";
    }
}
