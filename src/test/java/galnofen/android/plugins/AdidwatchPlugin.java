/*
 * Records each Google advertising id that a preloaded plugin is handed, so a test can check that
 * the id arrives and how often.
 */
package galnofen.android.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.GoogleAdvertiserIdCallback;

/**
 * Test-only plugin ("adidwatch" in the envars) that listens for the Google advertising id as a
 * plugin does: loaded at boot, before the id is read, once the envars that name it are stored.
 */
@Plugin(version = "1.0", preload = true)
public class AdidwatchPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin, GoogleAdvertiserIdCallback {
	/**
	 * Static and never cleared here, so ids pile up across boots in one run; copy-on-write so the
	 * callback thread and the test can share it.
	 */
	public static final List<String> ids = new CopyOnWriteArrayList<>();

	@Override
	public void init() {
	}

	@Override
	public void onGoogleAdvertiserIdReceived(String googleAdId) {
		ids.add(googleAdId);
	}
}
