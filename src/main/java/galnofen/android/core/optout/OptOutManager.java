/*
 * Keeps the server's opt-out state in step with local changes: each change stamps a time and
 * triggers a send, at most one request is in flight, and a reply whose ts differs from the latest
 * stamp triggers another send. sendingApi marks the request in flight; pendingApi marks a change
 * not yet confirmed, which is retried when the network comes online.
 */
package galnofen.android.core.optout;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;
import galnofen.android.optout.OptOutChangeCallback;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OptOutManager implements OptOutChangeCallback,
        NetworkStatusChangeCallback {

    private static final Logger log = new Logger(OptOutManager.class);

    private ApiManager apiManager;
    /**
     * Milliseconds since the epoch of the latest change; 0 until the first change.
     */
    private long lastUpdatedTs = 0;
    private AtomicBoolean sendingApi = new AtomicBoolean(false);
    private AtomicBoolean pendingApi = new AtomicBoolean(false);

    public OptOutManager(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public void onOptOutChange() {
        // Example: changes at 1000 and 1005 while the request for 1000 is in flight; the second
        // executeApi does nothing, the reply with ts 1000 differs from 1005, so onApiSuccess sends
        // again with 1005.
        lastUpdatedTs = new Date().getTime();
        pendingApi.set(true);
        executeApi();
    }

    public void onApiSuccess(JSONObject result) {
        sendingApi.set(false);
        // optLong gives 0 when "ts" is absent, which matches only before any change is stamped.
        long ts = result.optLong("ts");
        if (lastUpdatedTs == ts) {
            pendingApi.set(false);
        } else {
            executeApi();
        }
    }

    public void onApiFail() {
        // pendingApi stays set, so the next online status or opt-out change sends again.
        sendingApi.set(false);
    }

    private void executeApi() {
        // compareAndSet lets only one caller start a request; the others return at once.
        if (sendingApi.compareAndSet(false, true)) {
            try {
                JSONObject params = new JSONObject();
                params.put("ts", lastUpdatedTs);
                apiManager.execute("optOut", params);
            } catch (ApiException e) {
                log.d(e);
                sendingApi.set(false);
            } catch (JSONException e) {
                log.d(e);
                sendingApi.set(false);
            }
        }
    }

    @Override
    public void onNetworkStatusChange(NetworkStatus networkStatus) {
        // Sends only when a change is still unconfirmed.
        if (networkStatus.isOnline() && pendingApi.get()) {
            executeApi();
        }
    }

}
