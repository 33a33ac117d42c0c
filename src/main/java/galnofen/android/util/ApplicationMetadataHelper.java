/*
 * Returns the manifest meta-data bundle of the context's own package and never returns null. A
 * null context, a package name the PackageManager cannot find, or an app with no meta-data each
 * yield a new empty Bundle, with a debug log.
 */
package galnofen.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ApplicationMetadataHelper {
    private static final Logger log = new Logger(ApplicationMetadataHelper.class);

    public static final Bundle getMetadata(Context context) {
        try {
            if (context != null) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    return appInfo.metaData;
                } else {
                    log.d("AppConfiguration - failed to getApplication metadata");
                }
            } else {

                // Throwing here routes a null context into the generic catch below, so it also
                // ends with the empty Bundle.
                throw new Exception("Application Context not found");
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.d("AppConfiguration - fail to get application bundle ", e);
        } catch (Exception e) {
            log.d("AppConfiguration - fail to get application context ", e);
        }
        return new Bundle();
    }

    
}
