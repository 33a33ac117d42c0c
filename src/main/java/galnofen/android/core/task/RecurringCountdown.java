/*
 * A Countdown that resets itself right after firing, so it fires again every interval ticks.
 */
package galnofen.android.core.task;

public class RecurringCountdown extends Countdown {

    public RecurringCountdown(int initialValue) {
        super(initialValue);
    }

    @Override
    public boolean shouldFire() {
        boolean ret = super.shouldFire();
        if (super.isExhausted()) {
            super.reset();
        }
        return ret;
    }
}
