/*
 * Owns the local SQLite store of app state. removeJournalAndApplyAppState takes a batch of Journal
 * changes, writes each into the state table and clears that key's pending journal rows. Both
 * tables change together within one transaction, and the list's order decides the outcome when a
 * key appears twice.
 */
package galnofen.android.appstate.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.concurrent.Callable;

import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.util.SQLiteHelper;

/**
 * The app's local app state, in GalnofenAppState-&lt;package&gt;.db: table appstate holds one
 * encrypted value per (owner, key); table journal holds the changes not yet backed up.
 */
public class AppStateSQLiteOpenHelper extends SQLiteOpenHelper {

    public AppStateSQLiteOpenHelper(Context context) {
        // One file per application package, at schema version 1; there is no null CursorFactory.
        super(context, String.format("GalnofenAppState-%s.db", context.getPackageName()), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (owner, key) primary key allows only one row per pair. The CONFLICT_REPLACE insert
        // below relies on this to overwrite an existing value.
        db.execSQL("create table appstate (owner text not null, key text not null, value text, primary key (owner, key))");
        // The autoincrement id keeps changes in arrival order and lets one key have several
        // pending rows.
        db.execSQL("create table journal (id integer primary key autoincrement, owner text not null, key text not null, value text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * In one transaction, drops the journal entries of the given keys and writes their values
     * (a null value removes the key). Returns false when the transaction was rolled back.
     */
    public boolean removeJournalAndApplyAppState(final List<Journal> journals) throws AppStateException {
        final SQLiteDatabase db;
        try {
            // Opening can fail with a RuntimeException (SQLiteException is one); it is turned into
            // the checked AppStateException.
            db = getWritableDatabase();
        } catch (RuntimeException e) {
            throw new AppStateException("Cannot open the app state database: " + e);
        }
        return SQLiteHelper.transaction(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Journal journal : journals) {
                    String[] args = { journal.key.owner, journal.key.key };
                    // Deletes every pending row for that key, whatever its id, so older queued
                    // changes to the same key go too.
                    db.delete("journal", "owner = ? and key = ?", args);
                    // A null holder and a holder with a null value both mean removal.
                    if (journal.value == null || journal.value.value == null) {
                        db.delete("appstate", "owner = ? and key = ?", args);
                    } else {
                        ContentValues row = new ContentValues();
                        row.put("owner", journal.key.owner);
                        row.put("key", journal.key.key);
                        row.put("value", journal.value.value);
                        // Replaces any existing row for the pair. For example, [(a,k,"x"),
                        // (a,k,null)] first writes "x" and then deletes it, leaving no row, so the
                        // later entry wins.
                        db.insertWithOnConflict("appstate", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                return true;
            }
        }, db);
    }
}
