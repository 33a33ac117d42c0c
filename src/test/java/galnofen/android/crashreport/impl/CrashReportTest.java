/*
 * Tests the crash report plugin. Its uncaught-exception handler chains to the one installed before
 * boot, and a crash makes the next boot report onPreviousSessionCrash once. Logcat capture on
 * crash follows the envars settings only when READ_LOGS is granted. Each test installs a recording
 * default handler before the plugin boots and restores the previous one afterwards, so handlers
 * don't leak between tests.
 */
package galnofen.android.crashreport.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.crashreport.CrashReportCallback;

public class CrashReportTest extends GalnofenTestBase {

	/**
	 * The JVM's default handler before the test, put back by restoreHandler.
	 */
	private Thread.UncaughtExceptionHandler original;
	private final List<Throwable> chained = new ArrayList<>();

	@Before
	public void gameHandler() {
		original = Thread.getDefaultUncaughtExceptionHandler();
		// Records every exception that reaches the handler the plugin chains to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> chained.add(ex));
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	private static void crash(Throwable ex) {
		// Calls whichever default handler is current, which after boot is the plugin's.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
	}

	private static String capturedLog() {
		// Captured logcat text from the crashReport preferences; null means nothing was captured.
		return RuntimeEnvironment.getApplication().getSharedPreferences("crashReport", Context.MODE_PRIVATE).getString("logcat", null);
	}

	/** Grants READ_LOGS as PackageManager.checkPermission sees it (Android gives it to system apps only). */
	private static void grantReadLogs() {
		// Appends READ_LOGS with the granted flag to both parallel arrays, which must stay the
		// same length; with two permissions both grow to three and index 2 holds the new entry.
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		int n = info.requestedPermissions.length;
		info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, n + 1);
		info.requestedPermissions[n] = Manifest.permission.READ_LOGS;
		info.requestedPermissionsFlags = Arrays.copyOf(info.requestedPermissionsFlags, n + 1);
		info.requestedPermissionsFlags[n] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
	}

	/**
	 * Turns logcat on with logSize 500 and three filters; the entry with level LOUD does not
	 * appear in the command expected below.
	 */
	private void logcatEnvars() throws Exception {
		server.app("galnofen.example").getJSONObject("envars").put("crashreport", new JSONObject(
				"{\"logcat\": {\"enabled\": true, \"logSize\": 500, \"filter\": [{\"tag\": \"GALNOFEN\", \"level\": \"DEBUG\"},"
						+ " {\"tag\": \"X\", \"level\": \"LOUD\"}, {\"tag\": \"*\", \"level\": \"SILENT\"}]}}"));
	}

	@Test
	public void afterAnUncaughtExceptionTheNextBootTellsPreviousSessionCrashOnce() throws Exception {
		boot();
		RuntimeException boom = new RuntimeException("boom");
		crash(boom);
		assertEquals(List.of(boom), chained); // the game's own handler still runs
		Galnofen.purgeInstance();

		boot();
		List<String> calls = new ArrayList<>();
		Galnofen.addCallback(recorder(CrashReportCallback.class, calls));
		// A second callback with its own list must not make the first one hear the crash again.
		Galnofen.addCallback(recorder(CrashReportCallback.class, new ArrayList<>()));
		assertEquals("[onPreviousSessionCrash]", calls.toString());
	}

	@Test
	public void logcatSettingsFromEnvarsAreApplied() throws Exception {
		grantReadLogs();
		logcatEnvars();
		boot();
		// The envars filter is appended to the plugin's default one; logcat lets the later spec win.
		await(() -> CrashReport.logcatCommand().equals(List.of("logcat", "-d", "-t", "500", "GALNOFEN:V", "*:S", "GALNOFEN:D", "*:S")));
		crash(new RuntimeException());
		assertNotNull(capturedLog());
	}

	@Test
	public void withoutReadLogsLoggingStaysOffEvenAfterAnEnvarsUpdate() throws Exception {
		boot();
		// Envars are changed after boot and fetched with getEnvars; without READ_LOGS the crash
		// still leaves no captured log.
		logcatEnvars();
		Galnofen.executeApi("getEnvars", null);
		await(() -> Galnofen.getEnvars().has("crashreport"));
		crash(new RuntimeException());
		assertNull(capturedLog());
	}
}
