package galnofen.android.core.callback;

/**
 * Marker interface for the channels callbacks are registered on in {@link CallbackCenter}.
 */
public interface Channel {
}
