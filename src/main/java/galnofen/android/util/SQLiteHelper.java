/*
 * Runs a callback inside a SQLite transaction and commits only when the callback returns true;
 * every other outcome rolls back.
 */
package galnofen.android.util;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Callable;

public class SQLiteHelper {
	private final static Logger log = new Logger(SQLiteHelper.class);
	
	public static boolean transaction(Callable<Boolean> callback, SQLiteDatabase sqlite) {
		boolean result = false;
		sqlite.beginTransaction();
		try {
			// A false or null result, or any exception from the callback, leaves the transaction
			// unmarked. The exception is logged and result stays false.
			result = callback.call().booleanValue();
			if (result) {
				sqlite.setTransactionSuccessful();
			}

		} catch (SQLException e) {
			log.d(e);
		} catch (Exception e) {
			log.d(e);
		} finally {
			// Runs on every path, so the transaction begun above is always ended: it commits if
			// marked successful and rolls back otherwise.
			sqlite.endTransaction();
		}
		return result;
	}
	
	
}
