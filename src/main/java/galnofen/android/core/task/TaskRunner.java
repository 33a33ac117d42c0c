/*
 * Drives every registered task from a one-second repeating timer. Each tick lowers every task's
 * countdown, drops tasks whose countdown is exhausted and passes the rest to TaskExecution, which
 * submits a task only when its countdown fires. A new task gets one submit attempt at once and
 * then joins the list, whose changes take effect at the next iteration.
 */
package galnofen.android.core.task;

import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.core.concurrent.TaskThreadpoolExecutor;
import galnofen.android.util.Logger;

public class TaskRunner {

	private static final Logger log = Logger.getLogger(TaskRunner.class, "Task");

	private final Tasklist tasklist;

	private final TaskThreadpoolExecutor threadpool;

	private final ScheduledExecutorService timer;

	/**
	 * Set for the length of a tick body, so a tick that reaches the body while another is inside
	 * returns at once.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);

	public TaskRunner(final Tasklist tasklist, final TaskThreadpoolExecutor threadpool, final ScheduledExecutorService timer) {
		this.tasklist = tasklist;
		this.threadpool = threadpool;
		this.timer = timer;

		// Starts at once with a one-second period, so with the default decrement of 1 a countdown
		// interval counts seconds.
		this.timer.scheduleAtFixedRate(this.tick, 0, 1, TimeUnit.SECONDS);
		this.threadpool.setName("TaskRunner_DefaultPool");
	}

	public void run(Task task, TaskThreadpoolExecutor executor) throws TaskException {
		// tasks without countdown or executor are silently ignored
		if (task.getCountdown() != null && executor != null) {
			TaskExecution exec = new TaskExecution(executor, task);
			// Trying to fire before the task is listed means a countdown already at 0 submits at
			// once instead of waiting for a tick.
			exec.execute();
			this.tasklist.add(exec);
		}

	}

	public void run(Task task) throws TaskException {
		if (task.getCountdown() == null) {
			throw new TaskException("Countdown missing");
		}
		TaskExecution exec = new TaskExecution(this.threadpool, task);
		exec.execute();
		this.tasklist.add(exec);
	}

	public Task remove(String taskId) {
		Task t = null;
		TaskExecution exec = this.tasklist.get(taskId);
		if (exec != null) {
			t = this.tasklist.remove(taskId);
		}
		return t;
	}

	public Task remove(Task task) {
		return this.tasklist.remove(task.getName());
	}

	private final Runnable tick = new Runnable() {

		public void run() {

			if (!running.get()) {
				running.set(true);

				for (Iterator<TaskExecution> it = tasklist.iterator(); it.hasNext();) {
					TaskExecution exe = it.next();
					exe.update();
					// A task is dropped on the tick after its countdown fired, since shouldFire
					// set exhausted and update does not clear it.
					if (exe.isFinished()) {
						log.d("task finished removing task %s", exe.getName());
						if(exe.getName().equals("api:noptimer")) {
                            log.e("Why is this nop removed");
                        }
						// Removal only queues the execution, so changing the list inside this loop
						// leaves the iterator undisturbed.
						TaskRunner.this.tasklist.remove(exe);
					} else {
						// A refused submission is logged, so the other tasks and later ticks go on.
						try {
							exe.execute();
						} catch (RuntimeException e) {
							log.e(e);
						}
					}
				}

				running.set(false);
			}
		}
	};

	public TaskThreadpoolExecutor getThreadpoolExecutor() {
		return threadpool;
	}

}
