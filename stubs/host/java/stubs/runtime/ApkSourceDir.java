// Stand-in for the Android installer's part: Robolectric installs the app without an APK, so
// ApplicationInfo.sourceDir stays null. install() points it at the directory or jar that holds the
// SDK's classes, the "APK" that ShadowDexFile lists and PathClassLoader/DexClassLoader load from.
// The host (a test, the example runner) calls it before booting the SDK.
package stubs.runtime;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.io.File;
import java.net.URI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class ApkSourceDir {

	public static void install() {
		try {
			Application app = RuntimeEnvironment.getApplication();
			String path = apkPath();
			app.getApplicationInfo().sourceDir = path;
			PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
			if (info != null && info.applicationInfo != null) {
				info.applicationInfo.sourceDir = path;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The class path entry (directory or jar) that holds the SDK's classes. */
	private static String apkPath() throws Exception {
		String resource = "galnofen/android/Galnofen.class";
		String url = ApkSourceDir.class.getClassLoader().getResource(resource).toString();
		if (url.startsWith("jar:")) {
			return new File(URI.create(url.substring(4, url.indexOf("!/")))).getPath();
		}
		return new File(URI.create(url.substring(0, url.length() - resource.length()))).getPath();
	}
}
