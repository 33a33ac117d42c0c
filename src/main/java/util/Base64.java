/*
 * Wraps java.util.Base64: the MIME encoder supplies the line-broken form and the basic encoder
 * supplies the single-line one.
 */
package util;

/**
 * Base64 for platforms without android.util.Base64: standard alphabet, '=' padding, lines of 76
 * characters joined by "\r\n" when lineSep is true.
 */
public class Base64 {

    public static byte[] encodeToByte(byte[] bytes, boolean lineSep) {
        return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(bytes);
    }

    public static String encodeToString(byte[] bytes, boolean lineSep) {
        return new String(encodeToByte(bytes, lineSep));
    }

    /**
     * Decodes text with or without line breaks.
     */
    public static byte[] decode(String text) {
        // The MIME decoder skips characters outside the Base64 alphabet, such as line separators,
        // so the output of both encoders decodes here.
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
