// Stand-in for the Facebook Android SDK 3.x Settings (SDK-wide switches); plain own code that keeps them.
package com.facebook;

import android.content.Context;

import java.util.EnumSet;

public final class Settings {

	static final EnumSet<LoggingBehavior> behaviors = EnumSet.noneOf(LoggingBehavior.class);
	static boolean debug;
	static boolean limitEventAndDataUsage;

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
		behaviors.add(behavior);
	}

	public static synchronized void removeLoggingBehavior(LoggingBehavior behavior) {
		behaviors.remove(behavior);
	}

	public static void setIsDebugEnabled(boolean enabled) {
		debug = enabled;
	}

	public static void setLimitEventAndDataUsage(Context context, boolean limit) {
		// Kept only in memory with the context unused, while the SDK stores this flag in the app's
		// preferences.
		limitEventAndDataUsage = limit;
	}
}
