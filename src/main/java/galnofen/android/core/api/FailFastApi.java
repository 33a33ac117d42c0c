/*
 * Sets only the request and session manager on an Api, so code that takes an Api can handle a
 * request that never reached the network.
 */
package galnofen.android.core.api;

import galnofen.android.core.GalnofenContext;

/**
 * Stands for a request that failed before it was sent; it has no response.
 */
public class FailFastApi extends Api {

    public FailFastApi(GalnofenContext galnofenContext, ApiRequest apiRequest, ApiSessionManager apiSessionManager) {
        super(galnofenContext);
        setApiRequest(apiRequest);
        setApiSessionManager(apiSessionManager);
    }
}
