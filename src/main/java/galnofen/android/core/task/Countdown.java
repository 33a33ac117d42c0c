/*
 * A counter that starts at an interval and drops by decrementValue on each tick, firing once when
 * it reaches zero or below. It counts ticks rather than time, so the caller's tick rate sets the
 * real delay. pause stops ticks from lowering the value, and reset restores the value and re-arms
 * firing.
 */
package galnofen.android.core.task;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Countdown is a date independent, dependent only with respect to the rate at
 * which it is being called.
 * 
 */
public class Countdown {

    private long value = 0;

    private AtomicLong numberOfResets = new AtomicLong(0);

    private AtomicBoolean exhausted = new AtomicBoolean(false);

    private final long decrementValue;

    private long interval = 0;

    /**
     * Sum of decrementValue over every next() call; reset leaves it unchanged.
     */
    private long elaspse = 0;

    private boolean pause = false;

    public Countdown(long interval, long decrementValue) {
        this.decrementValue = decrementValue;
        this.reset(interval);
    }

    public Countdown(long interval) {
        this(interval, 1);
    }

    /**
     * Returns true once per reset: the first call that sees value <= 0 sets exhausted, and later
     * calls return false until reset clears it. For example, with Countdown(3), three ticks bring
     * value to 0, the next shouldFire gives true, and the one after gives false.
     */
    public boolean shouldFire() {
        boolean fire = true;
        if (value <= 0 && !exhausted.get()) {
            exhausted.set(true);
        }
        else {
            fire = false;
        }

        return fire;
    }

    public void pause() {
        this.pause = true;
    }

    public void resume() {
        this.pause = false;
    }

    public void tick() {
        if (!this.pause) {
            this.value = this.next();
        }
    }

    public boolean isExhausted() {
        return exhausted.get();
    }

    /**
     * Adds to elaspse but leaves value unchanged; tick is what stores the returned result.
     */
    public long next() {
        elaspse += decrementValue;
        return value - decrementValue;
    }

    public void reset() {
        this.reset(interval);
    }

    /**
     * Also replaces the interval, so a later reset() restores newValue.
     */
    public void reset(long newValue) {
        this.interval = newValue;
        value = newValue;
        numberOfResets.getAndIncrement();
        exhausted.set(false);
    }

    public long getInterval() {
        return this.interval;
    }

    protected long getNumberOfResets() {
        return numberOfResets.get();
    }

    protected void resetNumbersOfResets() {
        numberOfResets.set(0);
    }

    public long getElaspse() {
        return elaspse;
    }

    @Override
    public String toString() {
        return "Countdown{" + "value=" + value + ", numberOfResets=" + numberOfResets + ", exhausted=" + exhausted + ", decrementValue=" + decrementValue + ", interval=" + interval + ", elaspse=" + elaspse + ", pause=" + pause + "}";
    }
}
