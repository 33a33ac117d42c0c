/*
 * Reads a whole text file into one string, ending each line with "\n", and reports the processor
 * count from the runtime. On IOException it returns whatever had been read, possibly an empty
 * string.
 */
package galnofen.android.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceInfo {
    public static final String getDeviceInfoFromFile(String file) {
        RandomAccessFile reader=null;
        String output = "";
        try {
            reader = new RandomAccessFile(file, "r");
            String line;
            while((line=reader.readLine())!=null){
                // Lines are rejoined with "\n" whatever terminator the file used, so the last line
                // also gains a trailing newline.
                output += line + "\n";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            Stream.close(reader);
        }
        return output;
    }

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }
}
