/*
 * Encryptor that returns its argument unchanged in both directions, null included, so encrypt and
 * decrypt are each other's inverse.
 */
package galnofen.android.core.services;

/**
 * Leaves text as it is.
 */
public class PlainEncryptor implements Encryptor {

    @Override
    public String encrypt(final String text) {
        return text;
    }

    @Override
    public String decrypt(final String text) {
        return text;
    }
}
