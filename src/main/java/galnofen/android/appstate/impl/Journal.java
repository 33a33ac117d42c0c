/*
 * Both fields are final. The SQLite helper treats a null holder and a null inner value alike, as
 * removal.
 */
package galnofen.android.appstate.impl;

/**
 * One change of an app-state entry: its key and its (encrypted) value, null to remove it.
 */
public class Journal {

    public final Key key;
    public final ValueHolder value;

    public Journal(Key key, ValueHolder value) {
        this.key = key;
        this.value = value;
    }
}
