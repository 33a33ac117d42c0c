package galnofen.android.core.task;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Runnable scheduled by its countdown and finished once the countdown is exhausted. The default
 * Countdown(0) fires on the first check and then finishes.
 */
public abstract class Task implements Runnable {

    private AtomicBoolean running = new AtomicBoolean(false);

    private final AtomicReference<Countdown> countdown;

    public Task() {
        this.countdown = new AtomicReference<Countdown>(new Countdown(0));
    }

    public Task(Countdown countdown) {
        this.countdown = new AtomicReference<Countdown>(countdown);
    }

    public Countdown getCountdown() {
        return countdown.get();
    }

    public void update() {
        this.countdown.get().tick();
    }

    public boolean isFinished() {
        return countdown.get().isExhausted();
    }

    public boolean isRunnning() {
        return this.running.get();
    }

    /**
     * A call made while execute() is still running is skipped. The flag is cleared even when
     * execute() throws, so the next run still takes place.
     */
    public void run() {
        if (this.running.compareAndSet(false, true)) {
            try {
                this.execute();
            } finally {
                this.running.set(false);
            }
        }
    }

    protected abstract void execute();

    /**
     * Get the name of the task
     * 
     * @return string - name
     */
    public abstract String getName();
}
