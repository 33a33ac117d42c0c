/*
 * Implements UnauthorizedAccessCallback by logging an error and deauthorizing the shared
 * GalnofenContext. Nothing here restores authorization, and each further denial repeats both
 * steps.
 */
package galnofen.android.core.api;

import galnofen.android.app.UnauthorizedAccessCallback;
import galnofen.android.core.GalnofenContext;
import galnofen.android.util.Logger;

/**
 * The SDK's own listener for a refused credential: the application stays deauthorized.
 */
public class UnauthorizedAccessCallbackHandler implements UnauthorizedAccessCallback {

    private static final Logger log = new Logger(UnauthorizedAccessCallbackHandler.class);
    private final GalnofenContext galnofenContext;

    public UnauthorizedAccessCallbackHandler(GalnofenContext galnofenContext) {
        this.galnofenContext = galnofenContext;
    }

    @Override
    public void onAccessDeny() {
        log.e("The back end refused this application's API key.");
        galnofenContext.deauthorizeApp();
    }
}
