// Stand-in for the Facebook Android SDK 3.x SharedPreferencesTokenCachingStrategy: the token kept in the
// app's SharedPreferences; plain own code.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {

	private final SharedPreferences prefs;

	public SharedPreferencesTokenCachingStrategy(Context context) {
		prefs = context.getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy", Context.MODE_PRIVATE);
	}

	@Override
	public Bundle load() {
		if (prefs.getString("token", null) == null)
			return null;
		// The bundle keys are plain token, expires and permissions, not the SDK's
		// TokenCachingStrategy key constants.
		Bundle b = new Bundle();
		b.putString("token", prefs.getString("token", null));
		b.putLong("expires", prefs.getLong("expires", 0));
		String perms = prefs.getString("permissions", "");
		b.putStringArrayList("permissions", new ArrayList<String>(perms.isEmpty() ? new ArrayList<String>() : Arrays.asList(perms.split(","))));
		return b;
	}

	@Override
	public void save(Bundle bundle) {
		prefs.edit().putString("token", bundle.getString("token")).putLong("expires", bundle.getLong("expires"))
				.putString("permissions", TextUtils.join(",", bundle.getStringArrayList("permissions"))).apply();
	}

	@Override
	public void clear() {
		prefs.edit().clear().apply();
	}
}
