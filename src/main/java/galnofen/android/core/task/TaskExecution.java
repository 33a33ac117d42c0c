/*
 * Pairs a task with the executor it runs on, so the runner can tick the task's countdown and
 * submit the task whenever it fires.
 */
package galnofen.android.core.task;

import java.util.concurrent.ExecutorService;

import galnofen.android.core.concurrent.TaskThreadpoolExecutor;
import galnofen.android.util.Logger;

public class TaskExecution {

    static final private Logger LOGGER = new Logger(TaskExecution.class);

    private final TaskThreadpoolExecutor executor;

    private final Task task;

    public TaskExecution(final TaskThreadpoolExecutor executor, final Task task) {
        this.executor = executor;
        this.task = task;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Task getTask() {
        return task;
    }

    public void update() {
        this.task.update();
    }

    public String getName() {
        return this.task.getName();
    }

    public boolean isFinished() {
        return this.task.isFinished();
    }

    public void execute() {
        // shouldFire is true once per countdown reset, so each firing submits the task to the
        // executor at most once.
        if (this.task.getCountdown().shouldFire()) {
            this.executor.execute(this.task);
            LOGGER.d("task: %s, %s executed with executor: %s", this.task.getName(), this.task, this.executor);
        }
    }
}
