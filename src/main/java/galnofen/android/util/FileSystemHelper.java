/*
 * Static storage helpers: one checks that external storage is mounted writable and that write
 * permission is granted, others report free bytes on the external and data partitions, and the
 * rest wrap existence, directory and delete checks on a path.
 */
package galnofen.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FileSystemHelper {
    
    public static boolean checkWriteExternalPermission(Context context) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // checkCallingOrSelfPermission grants when either the calling process or this app holds
        // the permission.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isExternalStorageAvailable(Context context) {
        boolean redableWriteable;

        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as writable; read-only and every other state give false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // We can read and write the media
            redableWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

            // We can only read the media
            redableWriteable = false;
        } else {

            // Something else is wrong. It may be one of many other states, but
            // all we need
            // to know is we can neither read nor write
            redableWriteable = false;
        }
        // Both a writable mount and the granted permission are required for true.
        return redableWriteable && checkWriteExternalPermission(context);

    }

    @SuppressWarnings("deprecation")
    public static long getExternalFreeSpace(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Available blocks are multiplied by block size in double before truncating to long; e.g.
        // 1000 blocks of 4096 bytes give 4096000.
        double sdAvailableSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
        return (long)sdAvailableSize;
    }
    
    @SuppressWarnings("deprecation")
    public static long getInternalFreeSpace(){
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Same calculation as for external storage, applied to the data directory.
        double dataAvailableSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
        return (long)dataAvailableSize;
    }
    
    
    public static boolean isFileExsits(String path){
        final File f = new File(path);
        return f.exists();
    }
    
    public static boolean isDir(String path){
        final File f = new File(path);
        return f.isDirectory();
    }
    
    public static boolean deleteFile(String path){
        final File f = new File(path);
        // File.delete returns false when nothing exists at the path or the deletion fails, e.g. on
        // a non-empty directory.
        return f.delete();
    }
    
}
