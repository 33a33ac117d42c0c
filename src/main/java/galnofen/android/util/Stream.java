/*
 * Offers a close helper for any Closeable that does nothing on null and swallows IOException;
 * unchecked exceptions thrown by close still propagate.
 */
package galnofen.android.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class Stream {

    /**
     * Closes quietly; a null stream or an IOException is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
