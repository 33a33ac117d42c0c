/*
 * A GalnofenException subtype that takes only a detail message; it never wraps a cause.
 */
package galnofen.android.core.task;

import galnofen.android.GalnofenException;

/**
 * Thrown when a task cannot be scheduled.
 */
public class TaskException extends GalnofenException {

    public TaskException(final String detailMessage) {
        super(detailMessage);
    }
}
