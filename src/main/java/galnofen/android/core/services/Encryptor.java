/*
 * Pair of string-to-string operations for encrypting and decrypting text.
 */
package galnofen.android.core.services;

public interface Encryptor {
    public String encrypt(final String text);
    public String decrypt(final String text);
}
