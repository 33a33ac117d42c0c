/*
 * Volatile, so a session set on one thread is seen by readers on others. It is null until the
 * first session arrives.
 */
package galnofen.android.core.api;

/**
 * Holds the last session the back end sent at a response's root.
 */
public class ApiSessionManager {

    private volatile ApiSession apiSession;

    public ApiSessionManager() {
    }

    public ApiSession getApiSession() {
        return apiSession;
    }

    public void setApiSession(ApiSession apiSession) {
        this.apiSession = apiSession;
    }
}
