/*
 * Both fields are final. The two strings match the appstate table's two-column primary key.
 */
package galnofen.android.appstate.impl;

/**
 * An app-state entry's key: its owner and its name within the owner's state.
 */
public class Key {

    public final String owner;
    public final String key;

    public Key(String owner, String key) {
        this.owner = owner;
        this.key = key;
    }
}
