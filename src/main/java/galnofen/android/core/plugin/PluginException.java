/*
 * A GalnofenException subtype with three forms: a message alone, a cause alone, or a message
 * together with the cause that led to it.
 */
package galnofen.android.core.plugin;

import galnofen.android.GalnofenException;

/**
 * Thrown when a plugin cannot be found, loaded or used.
 */
public class PluginException extends GalnofenException {

    public PluginException(final String detailMessage) {
        super(detailMessage);
    }

    public PluginException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PluginException(final Throwable throwable) {
        super(throwable);
    }
}
