/*
 * A GalnofenException subtype built from either a detail message or a wrapped cause, never both,
 * so catching GalnofenException covers it.
 */
package galnofen.android.core.exception;

import galnofen.android.GalnofenException;

/**
 * Thrown when a module was asked for that is not initialized.
 */
public class ModuleNotFoundException extends GalnofenException {

    public ModuleNotFoundException(final String detailMessage) {
        super(detailMessage);
    }

    public ModuleNotFoundException(final Throwable throwable) {
        super(throwable);
    }
}
