// Stand-in for the Facebook Android SDK 3.x Session (login and access token); plain own code, not Facebook's.
// Opening or asking for new permissions starts the login activity for a result (request code 64206). Its
// result comes back through onActivityResult as the login returns it: RESULT_OK with extras "access_token",
// optional "expires_in" (seconds) and "permissions" (granted, a string list); RESULT_CANCELED when the user
// backs out; RESULT_OK with "error" when Facebook refuses. A cached token opens without the login.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static final int LOGIN_REQUEST_CODE = 64206;
	private static final String SAVED = "com.facebook.Session.saved";
	private static Session active;

	private final TokenCachingStrategy cache;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String token;
	private Date expires = new Date(0);
	private ArrayList<String> permissions = new ArrayList<String>();
	private List<String> pending; // requested permissions while the login activity is out

	private Session(TokenCachingStrategy cache, Bundle tokenData) {
		this.cache = cache;
		if (tokenData != null && tokenData.getString("token") != null
				&& tokenData.getLong("expires") > System.currentTimeMillis()) {
			token = tokenData.getString("token");
			expires = new Date(tokenData.getLong("expires"));
			permissions = tokenData.getStringArrayList("permissions");
			state = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	public static class Builder {
		private final Context context;
		private TokenCachingStrategy cache;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The application id is ignored here, while the SDK's Builder keeps it for the session's
		 * login and requests.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Builder setTokenCachingStrategy(TokenCachingStrategy strategy) {
			cache = strategy;
			return this;
		}

		public Session build() {
			TokenCachingStrategy c = cache != null ? cache : new SharedPreferencesTokenCachingStrategy(context);
			return new Session(c, c.load());
		}
	}

	public static class OpenRequest {
		final Activity activity;
		StatusCallback callback;
		List<String> permissions;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}

		public OpenRequest setPermissions(List<String> list) {
			permissions = list;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	public static Session getActiveSession() {
		return active;
	}

	/**
	 * Only the field is set here; the SDK also closes the session it replaces and sends local
	 * broadcasts about the change.
	 */
	public static void setActiveSession(Session session) {
		active = session;
	}

	/**
	 * Only the token data is saved here, so restoreSession gives an unopened session
	 * (CREATED_TOKEN_LOADED, or CREATED once the token has expired) that must be opened again; the
	 * SDK saves the whole session with its state.
	 */
	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null)
			bundle.putBundle(SAVED, session.tokenData());
	}

	public static Session restoreSession(Context context, TokenCachingStrategy strategy, StatusCallback callback, Bundle bundle) {
		Bundle saved = bundle == null ? null : bundle.getBundle(SAVED);
		if (saved == null)
			return null;
		Session session = new Session(strategy != null ? strategy : new SharedPreferencesTokenCachingStrategy(context), saved);
		session.addCallback(callback);
		return session;
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return token;
	}

	public Date getExpirationDate() {
		return expires;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void openForRead(OpenRequest request) {
		check(request.permissions, false);
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		check(request.permissions, true);
		open(request);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		check(request.permissions, false);
		reauthorize(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		check(request.permissions, true);
		reauthorize(request);
	}

	public void closeAndClearTokenInformation() {
		cache.clear();
		token = null;
		permissions = new ArrayList<String>();
		change(SessionState.CLOSED, null);
	}

	/** Completes the login activity this session started; false for any other result. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || pending == null)
			return false;
		List<String> asked = pending;
		pending = null;
		boolean opening = state == SessionState.OPENING;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
			token = data.getStringExtra("access_token");
			expires = new Date(System.currentTimeMillis() + 1000L * data.getLongExtra("expires_in", 60L * 24 * 3600));
			List<String> granted = data.hasExtra("permissions") ? data.getStringArrayListExtra("permissions") : asked;
			if (opening)
				permissions = new ArrayList<String>();
			for (String p : granted)
				if (!permissions.contains(p))
					permissions.add(p);
			cache.save(tokenData());
			change(opening ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
		} else {
			Exception e = resultCode == Activity.RESULT_CANCELED ? new FacebookOperationCanceledException("User canceled log in.")
					: new FacebookAuthorizationException(data == null ? "Login failed" : data.getStringExtra("error"));
			change(opening ? SessionState.CLOSED_LOGIN_FAILED : state, e);
		}
		return true;
	}

	private void open(OpenRequest request) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
		addCallback(request.callback);
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			change(SessionState.OPENED, null);
			return;
		}
		state = SessionState.OPENING;
		login(request.activity, request.permissions, "open");
	}

	private void reauthorize(NewPermissionsRequest request) {
		if (!isOpened() || pending != null)
			throw new UnsupportedOperationException("Session: new permissions need an open session without a pending request.");
		login(request.activity, request.permissions, "reauthorize");
	}

	private void login(Activity activity, List<String> asked, String type) {
		pending = asked == null ? new ArrayList<String>() : new ArrayList<String>(asked);
		activity.startActivityForResult(new Intent().setClassName(activity, "com.facebook.LoginActivity")
				.putExtra("type", type).putStringArrayListExtra("permissions", new ArrayList<String>(pending)), LOGIN_REQUEST_CODE);
	}

	/** Facebook refuses publish permissions in a read request and a publish request without one. */
	private static void check(List<String> asked, boolean publish) {
		boolean any = false;
		for (String p : asked == null ? Collections.<String>emptyList() : asked) {
			// Only names starting with publish or manage count as publish permissions here; the
			// SDK also counts a few others, such as ads_management and create_event.
			boolean isPublish = p.startsWith("publish") || p.startsWith("manage");
			if (isPublish && !publish)
				throw new FacebookException("Cannot ask for the publish permission " + p + " in a read request");
			any |= isPublish;
		}
		if (publish && !any)
			throw new FacebookException("A publish request needs a publish permission");
	}

	private Bundle tokenData() {
		Bundle b = new Bundle();
		b.putString("token", token);
		b.putLong("expires", expires.getTime());
		b.putStringArrayList("permissions", new ArrayList<String>(permissions));
		return b;
	}

	/** Status callbacks reach the app on the main thread, after the call that caused them. */
	private synchronized void change(final SessionState newState, final Exception exception) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}
}
