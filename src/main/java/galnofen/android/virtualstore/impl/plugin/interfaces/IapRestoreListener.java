/*
 * Receives a restore result through separate success and failure calls, each handed the
 * IapRestore.
 */
package galnofen.android.virtualstore.impl.plugin.interfaces;

import galnofen.android.virtualstore.impl.data.IapRestore;

/**
 * Told the store outcome of a restore.
 */
public interface IapRestoreListener {

	void onIapRestoreSuccess(IapRestore iapRestore);

	void onIapRestoreFailed(IapRestore iapRestore);
}
