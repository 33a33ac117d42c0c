package galnofen.android.core.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.core.task.Task;
import galnofen.android.util.Logger;

/**
 * A thread pool executor for Task based thread pooling
 */
public class TaskThreadpoolExecutor extends ThreadPoolExecutor implements RejectedExecutionHandler {
    private static final Logger log = Logger.getLogger(TaskThreadpoolExecutor.class,"Taskthreadpool");

    private String name;

    /**
     * Tasks refused by the pool wait here and are resubmitted before the next Task passed to
     * execute(Task).
     */
    private final BlockingQueue<Task> rejectedTask = new LinkedBlockingQueue<Task>();

    public TaskThreadpoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue());
        // The executor is its own rejection handler, so a refused Task is queued instead of
        // raising RejectedExecutionException.
        setRejectedExecutionHandler(this);
        int noOfThread = prestartAllCoreThreads();
        log.d("prestarted threads %d", noOfThread);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.concurrent.ThreadPoolExecutor#beforeExecute(java.lang.Thread,
     * java.lang.Runnable)
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    /**
     * Earlier rejected tasks are submitted ahead of command, keeping them in front of it. Each is
     * tried once per call, so one refused again waits for the next call.
     */
    public void execute(Task command) {
        // insert rejected task into queue
        int pending = rejectedTask.size();
        while (pending-- > 0 && rejectedTask.peek() != null) {
            Task task = rejectedTask.poll();
            // poll can still return null if another thread emptied the queue after peek.
            if (task != null) {
                super.execute(task);
            }
        }

        super.execute(command);
    }

    @Override
    public void rejectedExecution(final Runnable runnable, ThreadPoolExecutor executor) {
        try {
            // Only Task instances are kept; any other runnable is dropped.
            if (runnable instanceof Task) {
                rejectedTask.add((Task) runnable);
            }
        } catch (Exception e) {
            log.e(e);
        }
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TaskThreadpoolExecutor{" + "name='" + name + "'corePoolSize='" + getCorePoolSize()
                + "'maxPoolSize='" + getMaximumPoolSize() + "'keepAlive='"
                + getKeepAliveTime(TimeUnit.MILLISECONDS) + "'" + "}";
    }

}
