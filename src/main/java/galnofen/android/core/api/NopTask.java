package galnofen.android.core.api;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.task.RecurringCountdown;
import galnofen.android.core.task.Task;
import galnofen.android.util.Logger;

/**
 * Sends a "nop" call after the API has been idle for IDLE_SECONDS, keeping the session alive. The
 * throttle pauses it until init has answered and re-arms it whenever a request goes out.
 */
public class NopTask extends Task {

    public static final int IDLE_SECONDS = 300;
    private static final Logger log = new Logger(NopTask.class);

    private final ApiManager apiManager;

    public NopTask(ApiManager apiManager) {
        super(new RecurringCountdown(IDLE_SECONDS));
        this.apiManager = apiManager;
    }

    @Override
    protected void execute() {
        try {
            apiManager.execute("nop", null);
        } catch (ApiException e) {
            log.d(e);
        }
    }

    @Override
    public String getName() {
        return "api:noptimer";
    }
}
