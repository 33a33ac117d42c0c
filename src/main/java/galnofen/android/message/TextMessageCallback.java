package galnofen.android.message;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Callback interface to access a received text message.
 */
@AsurClass
public interface TextMessageCallback extends GalnofenCallback {

    /**
     * Triggered when text message received.
     *
     * @param message the received text message
     */
    public void onTextMessageReceive(TextMessage message);
}
