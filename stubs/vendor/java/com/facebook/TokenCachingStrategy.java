// Stand-in for the Facebook Android SDK 3.x TokenCachingStrategy (where a Session keeps its token); plain own code.
package com.facebook;

import android.os.Bundle;

/**
 * Lacks the SDK's key constants and static helpers that read and write the token bundle.
 */
public abstract class TokenCachingStrategy {
	/** The cached token data ("token", "expires", "permissions"), or null. */
	public abstract Bundle load();

	public abstract void save(Bundle bundle);

	public abstract void clear();
}
