/*
 * Thread-safe list of in-flight requests. Every method locks the instance, and lookups return
 * copies, so callers can iterate while requests come and go.
 */
package galnofen.android.core.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The requests that have been sent and have not come back yet.
 */
public class RunningApiRequests {

    private final List<ApiRequest> requests = new ArrayList<ApiRequest>();

    public RunningApiRequests() {
    }

    public synchronized void add(ApiRequest apiRequest) {
        // Duplicates are kept; remove drops only the first entry equal to its argument.
        requests.add(apiRequest);
    }

    public synchronized void remove(ApiRequest apiRequest) {
        requests.remove(apiRequest);
    }

    public synchronized Collection<ApiRequest> getApiRequest(String method) {
        // Returns a snapshot; a null method matches nothing.
        List<ApiRequest> found = new ArrayList<ApiRequest>();
        for (ApiRequest request : requests) {
            if (method != null && method.equals(request.getApiPayload().getApiMethod())) {
                found.add(request);
            }
        }
        return found;
    }
}
