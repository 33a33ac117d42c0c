/*
 * Hashes a string or a file's contents with a MessageDigest algorithm named by the caller and
 * renders the digest as lowercase hex. On an unknown algorithm, encoding failure or read error,
 * null is returned instead of a value.
 */
package galnofen.android.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Conversion {
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    public static String hash(String stringToHash, String hashType) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance(hashType);
            // Encoding as UTF-8 makes the same text hash the same regardless of the platform's
            // default charset.
            byte []b = stringToHash.getBytes("UTF-8");
            digester.update(b, 0, b.length);
            byte[] digest = digester.digest();
            return convertStringToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String convertStringToHex(byte[] data) {

        // Each byte becomes two characters, high nibble first; e.g. byte -16 (0xF0) masks to
        // nibbles 15 and 0, giving "f0", and the mask keeps the sign bit from producing a negative
        // index.
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[i * 2] = HEX_CHARS[(data[i] & 0xF0) >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[(data[i] & 0x0F)];
        }
        return new String(chars);
    }

    public static String hash(File file, String algorithm) {
        MessageDigest messageDigest;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DigestInputStream dis = null;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);

            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis, 1024);

            dis = new DigestInputStream(bis, messageDigest);
            byte[] buffer = new byte[1024];
            // Reading through the DigestInputStream feeds every byte into the digest, so the loop
            // needs no body.
            while (dis.read(buffer) != -1)
                ;
            messageDigest = dis.getMessageDigest();

            byte[] resultArray = messageDigest.digest();
            return convertStringToHex(resultArray);

        } catch (Exception e) {
            // Any failure, such as an unknown algorithm or an unreadable file, returns null.
            return null;
        } finally {
            try {
                // close any streams
                dis.close();
                bis.close();
                fis.close();
            } catch (Exception e) {
                // no need to handle any stream closing errors
            }

        }
    }

}
