/*
 * Plugin exposing a single argument-free request to check messages.
 */
package galnofen.android.core.plugin.interfaces;

public interface MessagesPlugin extends Plugin {
    public void checkMessages();
}
