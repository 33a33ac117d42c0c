/*
 * Keeps a value in encrypted form, encrypting on construction unless told it already is, and
 * decrypts only when getValue is read.
 */
package galnofen.android.appstate.impl;

import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.core.services.Encryptor;

public class ValueHolder {

    public String value;
    public boolean dirty = false;
    private final Encryptor encryptor;

    public ValueHolder(String value, Encryptor encryptor, boolean encrypted) {
        this.encryptor = encryptor;
        if (!encrypted) {
            this.value = encryptor.encrypt(value);
        } else {
            this.value = value;
        }
    }

    /**
     * The copy shares the source's Encryptor and dirty flag; a null source throws
     * AppStateException.
     */
    public ValueHolder(ValueHolder vh) throws AppStateException {
        if (vh == null) {
            throw new AppStateException("Cannot clone value");
        }
        this.value = vh.value;
        this.dirty = vh.dirty;
        this.encryptor = vh.encryptor;
    }

    public String getValue() {
        return encryptor.decrypt(value);
    }
}
