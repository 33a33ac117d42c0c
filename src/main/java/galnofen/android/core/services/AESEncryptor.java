/*
 * Turns strings into Base64 text and back with a key fixed at construction. The constructor
 * derives the key once, encrypt builds a new cipher around a fresh IV on each call, and decrypt
 * splits that IV back off the front. Apart from the key, the SecureRandom is the only state that
 * calls share.
 */
package galnofen.android.core.services;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import galnofen.android.GalnofenException;

/**
 * AES/CBC with a key taken from the SHA-256 of the given secret. Each text gets a random IV,
 * written before the cipher text; the result is Base64 (no wrap). Decrypting with another secret
 * or damaged text gives null; null stays null.
 */
public class AESEncryptor implements Encryptor {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    private final SecretKeySpec keySpec;
    private final SecureRandom random = new SecureRandom();

    public AESEncryptor(final String secret) throws GalnofenException {
        if (secret == null || secret.length() == 0) {
            throw new GalnofenException("AESEncryptor needs a key");
        }
        try {
            // SHA-256 yields 32 bytes and only the first 16 are kept, which gives an AES-128 key;
            // the same secret always yields the same key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
            keySpec = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Exception e) {
            throw new GalnofenException(e);
        }
    }

    @Override
    public String encrypt(final String text) {
        if (text == null) {
            return null; // an app-state value removed by the back end
        }
        try {
            // A new IV per call makes two encryptions of the same text differ. Decrypt works only
            // because the IV travels in the first IV_SIZE bytes of the output.
            byte[] iv = new byte[IV_SIZE];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
            // For example "hi" pads to one 16-byte block, so out is 32 bytes and the Base64 result
            // is 44 characters.
            byte[] out = new byte[IV_SIZE + body.length];
            System.arraycopy(iv, 0, out, 0, IV_SIZE);
            System.arraycopy(body, 0, out, IV_SIZE, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String decrypt(final String text) {
        try {
            // Null or malformed Base64, input shorter than the IV, and a failed padding check all
            // land in the catch and give null.
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(in, 0, IV_SIZE));
            return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
