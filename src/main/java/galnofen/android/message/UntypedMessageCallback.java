package galnofen.android.message;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Callback interface to access messages of unknown type.
 *
 * @see galnofen.android.message.Message
 */
@AsurClass
public interface UntypedMessageCallback extends GalnofenCallback {
    /**
     * Triggered when message of unknown type received.
     *
     * @param message the received message
     */
    public void onUntypedMessageReceive(Message message);
}
