/*
 * Tests the app state feature against the test back end. Booting restores stored values. A
 * setAppState result pushed into the next readMessages reply overwrites the local store and tells
 * the owner's callback. An error result reaches the callback as a restore exception, and a result
 * without params fails the pending backup and moves to the next one. Values are checked by reading
 * the encrypted SQLite table directly and decrypting each one with the key the app uses.
 */
package galnofen.android.appstate;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.appstate.impl.AppStateStatusCallback;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.services.AESEncryptor;

public class AppStateTest extends GalnofenTestBase {

	/**
	 * Opens the app state database read-only and returns the decrypted value of the first row
	 * matching owner and key, or null when no row matches; try-with-resources closes both cursor
	 * and database.
	 */
	private static String stored(String owner, String key) throws Exception {
		String path = RuntimeEnvironment.getApplication().getDatabasePath("GalnofenAppState-galnofen.example.db").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select value from appstate where owner = ? and key = ?", new String[] { owner, key })) {
			return c.moveToFirst() ? new AESEncryptor("YOUR_API_KEY").decrypt(c.getString(0)) : null;
		}
	}

	/** Has the back end add the result to its next reply, and makes a call for it. */
	private void pushed(JSONObject result) throws Exception {
		// Count taken first so the wait below ends on this call's request rather than an earlier
		// readMessages.
		int before = count("readMessages");
		server.push(result.put("method", "setAppState"));
		// Routing readMessages makes the client ask the back end, whose reply carries the pushed
		// setAppState result.
		MethodRouter.route("readMessages", new JSONObject(), Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
		await(() -> count("readMessages") > before);
		// The request count rises before the reply is handled, so replies must also be drained
		// before asserting on stored values.
		awaitReplies();
	}

	@Test
	public void newInstallGetsTheStateRestoredAndTheOwnerIsTold() throws Exception {
		boot();
		assertEquals("3", stored("game", "level"));
		assertEquals("250", stored("game", "coins"));

		List<String> calls = new CopyOnWriteArrayList<>();
		Galnofen.addCallback(recorder(AppStateCallback.class, calls));
		// The owner is padded with spaces yet the values land under "game", and coins set to null
		// removes that row, as the asserts below check.
		pushed(new JSONObject("{\"params\":{\"owner\":\" game \",\"replace\":true,\"appState\":{\"data\":{\"level\":\"4\",\"coins\":null}}}}"));
		assertEquals(List.of("onAppStateRestore:game"), calls);
		assertEquals("4", stored("game", "level"));
		assertNull(stored("game", "coins"));
	}

	@Test
	public void failedRestoreGivesTheRestoreException() throws Exception {
		boot();
		List<Object> errors = new CopyOnWriteArrayList<>();
		Galnofen.addCallback(new AppStateCallback() {
			public void onAppStateBackup(String owner, galnofen.android.appstate.exception.AppStateBackupException e) {
				errors.add(e);
			}
			public void onAppStateRestore(String owner, galnofen.android.appstate.exception.AppStateRestoreException e) {
				errors.add(e);
			}
		});
		// With replace true and an error, the failure is reported as a restore exception, not a
		// backup exception.
		pushed(new JSONObject("{\"params\":{\"owner\":\"game\",\"replace\":true},\"error\":{\"type\":\"INTERNAL_ERROR\"}}"));
		assertEquals(1, errors.size());
		assertTrue(errors.get(0) instanceof galnofen.android.appstate.exception.AppStateRestoreException);
	}

	@Test
	public void resultWithoutParamsFailsTheBackupAndMovesToTheNext() throws Exception {
		boot();
		List<String> calls = new CopyOnWriteArrayList<>();
		Galnofen.addCallback(recorder(AppStateCallback.class, calls));
		Galnofen.getInstance().getGalnofenServices().getCallbackCenter()
				.addCallbackToSystemChannel(recorder(AppStateStatusCallback.class, calls));
		ApiPayload result = new ApiPayload();
		// A response carrying the method but no params; handleResponse is called directly, so no
		// network is involved.
		result.processResponse(new JSONObject().put("method", "setAppState"));
		Galnofen.getInstance().getGalnofenServices().getApiHandlerRegistry().getApiHandler("setAppState").handleResponse(null, result);
		// The user callback gets a null owner and then the system-channel status callback records
		// handleNextBackup, showing the queue moves on.
		assertEquals(List.of("onAppStateBackup:null", "handleNextBackup"), calls);
	}
}
