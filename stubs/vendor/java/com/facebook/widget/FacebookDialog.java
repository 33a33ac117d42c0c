// Stand-in for the Facebook Android SDK 3.x FacebookDialog (native share, Open Graph and message dialogs);
// plain own code. A dialog can be presented when its app is installed: the Facebook app (share, Open Graph)
// or Messenger, package com.facebook.orca (message dialogs). Results carry the extras read below.
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.internal.NativeProtocol;

import java.util.UUID;

public class FacebookDialog {

	public enum ShareDialogFeature { SHARE_DIALOG }

	public enum OpenGraphActionDialogFeature { OG_ACTION_DIALOG }

	public enum MessageDialogFeature { MESSAGE_DIALOG }

	public enum OpenGraphMessageDialogFeature { OG_MESSAGE_DIALOG }

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;
		private final UUID callId = UUID.randomUUID();
		private Intent requestIntent;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public UUID getCallId() {
			return callId;
		}

		public Intent getRequestIntent() {
			return requestIntent;
		}
	}

	private static boolean facebookApp(Context context) {
		return NativeProtocol.getLatestAvailableProtocolVersionForAction(context, "", new int[] {20130618}) != -1;
	}

	private static boolean messenger(Context context) {
		return context.getPackageManager().resolveActivity(
				new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.orca"), 0) != null;
	}

	/**
	 * The features are ignored here; the SDK also checks that the installed app's protocol version
	 * supports each one.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return facebookApp(context);
	}

	public static boolean canPresentOpenGraphActionDialog(Context context, OpenGraphActionDialogFeature... features) {
		return facebookApp(context);
	}

	public static boolean canPresentMessageDialog(Context context, MessageDialogFeature... features) {
		return messenger(context);
	}

	public static boolean canPresentOpenGraphMessageDialog(Context context, OpenGraphMessageDialogFeature... features) {
		return messenger(context);
	}

	public static boolean getNativeDialogDidComplete(Bundle result) {
		return result != null && result.getBoolean("com.facebook.platform.extra.DID_COMPLETE");
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result == null ? null : result.getString("com.facebook.platform.extra.COMPLETION_GESTURE");
	}
}
