/*
 * Holds what one in-app purchase carries from start to finish: the transaction record, the
 * listener to report to, the VirtualStoreModule and the Activity. It also holds an id made when
 * the object is built. Only the transaction can be replaced later, through setIapTransaction. The
 * other references stay as passed in.
 */
package galnofen.android.virtualstore.impl.data;

import android.app.Activity;

import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.UUIDGenerator;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPurchaseListener;

public class IapPurchase {

    private IapTransaction iapTransaction;
    private IapPurchaseListener iapPurchaseListener;
    private final VirtualStoreModule manager;
    private Activity activity;
    private String iapPurchaseId;

    public IapPurchase(IapTransaction iapTransaction,
            IapPurchaseListener iapPurchaseListener, VirtualStoreModule manager,
            Activity activity) {
        this.iapTransaction = iapTransaction;
        this.iapPurchaseListener = iapPurchaseListener;
        this.manager = manager;
        this.activity = activity;
        // The id comes from UUIDGenerator once per instance and has no setter, so it stays fixed
        // even when the transaction is swapped.
        iapPurchaseId = UUIDGenerator.generateSecureUUID();
    }

    public IapTransaction getIapTransaction() {
        return iapTransaction;
    }

    public IapPurchaseListener getIapPurchaseListener() {
        return iapPurchaseListener;
    }

    public Activity getActivity() {
        return activity;
    }

    public VirtualStoreModule getManager() {
        return manager;
    }

    public String getIapPurchaseId() {
        return iapPurchaseId;
    }

    public void setIapTransaction(IapTransaction iapTransaction) {
        this.iapTransaction = iapTransaction;
    }
}
