/*
 * The method name plays no part: getThreadPoolExecutor returns the fallback it was given, even
 * when that is null.
 */
package galnofen.android.core.api;

import galnofen.android.core.concurrent.TaskThreadpoolExecutor;

/**
 * Chooses the pool a method's calls run on. Routes name no pools, so every method runs on the
 * fallback pool.
 */
public class ApiThreadPoolFactory {

    private final ApiRoute apiRoute;

    public ApiThreadPoolFactory(ApiRoute apiRoute) {
        this.apiRoute = apiRoute;
    }

    public TaskThreadpoolExecutor getThreadPoolExecutor(String method, TaskThreadpoolExecutor fallback) {
        return fallback;
    }
}
