// Stand-in for the Facebook Android SDK 3.x WebDialog (feed, apprequests and other web dialogs); plain own
// code, a plain Dialog instead of Facebook's web page. Its button (android.R.id.button1) completes the
// dialog: the params are posted to "me/<action>" in the graph Request holds and the listener gets the new
// id ("post_id" for feed, "request" for apprequests, "id" otherwise). Cancelling the dialog gives the
// listener a FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, final String action, final Bundle params, final OnCompleteListener listener) {
		super(context);
		Button button = new Button(context);
		button.setId(android.R.id.button1);
		button.setText(action);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle values = new Bundle();
				try {
					String key = "feed".equals(action) ? "post_id" : "apprequests".equals(action) ? "request" : "id";
					values.putString(key, Request.post("me/" + action, params));
				} catch (Exception e) {
					// A failed post throws from the click here instead of reaching the listener as
					// an error, as the SDK's dialog reports it.
					throw new FacebookException(e);
				}
				dismiss();
				if (listener != null)
					listener.onComplete(values, null);
			}
		});
		setContentView(button);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session is ignored here; the SDK's builder takes the dialog's access token and app
		 * id from it.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.params = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener onCompleteListener) {
			listener = onCompleteListener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, params, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}
	}
}
