package galnofen.android.core.api.concurrent;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.util.Logger;

/**
 * Custom implementation of the {@link ThreadPoolExecutor}
 */
@Deprecated
public class ApiThreadPoolExecutor extends ThreadPoolExecutor implements RejectedExecutionHandler {

    private static Logger log = new Logger(ApiThreadPoolExecutor.class);
    private ConcurrentLinkedQueue<Runnable> bufferedList = new ConcurrentLinkedQueue<Runnable>();
    private Timer timer = new Timer();
    private long retryInterval;

    /**
     * @param corePoolSize
     *            corePoolSize
     * @param maximumPoolSize
     *            maximumPoolSize
     * @param keepAliveTime
     *            keepAliveTime
     * @param retryInterval
     *            retryInterval
     * @param unit
     *            unit
     */
    public ApiThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime, final long retryInterval,
            final TimeUnit unit) {
        // The work queue holds at most 10 tasks. Once it is full and all maximumPoolSize threads
        // are busy, execute() passes the task to rejectedExecution below instead of throwing.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new ArrayBlockingQueue<Runnable>(10));
        // Timer takes milliseconds, so the interval is converted here. It must be positive, or
        // scheduleAtFixedRate throws IllegalArgumentException.
        this.retryInterval = unit.toMillis(retryInterval);

        // The first retry pass runs at once, then every retryInterval.
        timer.scheduleAtFixedRate(new RetryTimerTask(), 0, this.retryInterval);
        setRejectedExecutionHandler(this);
    }

    @Override
    protected void terminated() {
        super.terminated();
        // The retry timer's thread is not a daemon, so it is stopped with the pool.
        timer.cancel();
    }

    @Override
    protected void afterExecute(final Runnable runnable, final Throwable throwable) {
        super.afterExecute(runnable, throwable);
    }

    /**
     * Only Api tasks are buffered for retry; any other rejected Runnable is logged and dropped.
     */
    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        try {
            Api rejectedApi = (Api) runnable;
            if (addToRetryQueue(rejectedApi)) {
                log.i("HTTP REJECTED %s but added back to the buffered list", runnable.toString());
            }
        } catch (ClassCastException e) {
            log.e("HTTP IGNORE Runnable not a class of API ", e);
        }
    }

    /**
     * @param api
     *            api
     * @return true if added to the bufferedlist
     */
    private boolean addToRetryQueue(final Api api) {
        return bufferedList.add(api);
    }

    /**
     * TimerTask that retries the API calls in the buffered list.
     */
    private class RetryTimerTask extends java.util.TimerTask {

        @Override
        public void run() {
            // A pass is skipped entirely while the work queue is full or nothing is buffered.
            int availableSize = getQueue().remainingCapacity();
            Runnable runTask;
            if (availableSize > 0 && bufferedList.size() > 0) {
                Iterator<Runnable> listIterator = bufferedList.iterator();
                // Only the tasks buffered before this pass are tried; one rejected again is
                // re-added at the tail and waits for the next pass.
                int pending = bufferedList.size();

                while (pending-- > 0 && listIterator.hasNext()) {
                    runTask = listIterator.next();
                    if (runTask != null) {
                        try {
                            // The task is removed before execute(), so if it is rejected again,
                            // rejectedExecution re-adds it once instead of leaving a duplicate.
                            listIterator.remove();
                            execute(runTask);
                        } catch (final Exception e) {
                            // Api tasks that fail to submit get their failure callback; anything
                            // else is only logged.
                            if (runTask instanceof Api) {
                                ((Api) runTask).failCallback(new GalnofenException(e));
                            } else {
                                log.d(e);
                            }
                        }
                    }
                }
            }
        }
    }
}
