// Stand-in for the Facebook Android SDK 3.x NativeProtocol (calls into the installed Facebook app); plain own
// code. The Facebook app counts as installed when an activity of package com.facebook.katana answers the
// action com.facebook.platform.PLATFORM_ACTIVITY; its results carry the protocol extras the callers read.
package com.facebook.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

public final class NativeProtocol {

	static final String PLATFORM_ACTIVITY = "com.facebook.platform.PLATFORM_ACTIVITY";
	static final String ERROR_TYPE = "com.facebook.platform.status.ERROR_TYPE";

	static boolean installed(Context context, String packageName) {
		return context.getPackageManager().resolveActivity(new Intent(PLATFORM_ACTIVITY).setPackage(packageName), 0) != null;
	}

	public static boolean isErrorResult(Intent resultIntent) {
		return resultIntent.hasExtra(ERROR_TYPE);
	}

	public static Bundle getErrorDataFromResultIntent(Intent resultIntent) {
		return isErrorResult(resultIntent) ? resultIntent.getExtras() : null;
	}

	public static Exception getExceptionFromErrorData(Bundle errorData) {
		if (errorData == null)
			return null;
		String type = errorData.getString(ERROR_TYPE);
		String description = errorData.getString("com.facebook.platform.status.ERROR_DESCRIPTION", type);
		return "UserCanceled".equals(type) ? new FacebookOperationCanceledException(description) : new FacebookException(description);
	}

	/** The newest of the given versions when the Facebook app is installed, else -1. */
	public static int getLatestAvailableProtocolVersionForAction(Context context, String action, int[] versionSpec) {
		// The action is ignored and the first listed version is taken without asking the app which
		// versions it supports, which the SDK does through the app's platform provider.
		return installed(context, "com.facebook.katana") && versionSpec.length > 0 ? versionSpec[0] : -1;
	}

	public static Intent createPlatformActivityIntent(Context context, String callId, String action, int version,
			String applicationName, Bundle extras) {
		Intent intent = new Intent(PLATFORM_ACTIVITY).setPackage("com.facebook.katana")
				.putExtra("com.facebook.platform.protocol.CALL_ID", callId)
				.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", action)
				.putExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", version)
				.putExtra("com.facebook.platform.extra.APPLICATION_NAME", applicationName);
		if (extras != null)
			intent.putExtras(extras);
		return intent;
	}
}
