/*
 * Each call builds a new selector that starts at the first URL, from the route as it stands then.
 * A configuration change reaches only later calls.
 */
package galnofen.android.core.api;

/**
 * Makes the URL selector for a method from its route.
 */
public class ApiURISelectorFactory {

    private final ApiRoute apiRoute;

    public ApiURISelectorFactory(ApiRoute apiRoute) {
        this.apiRoute = apiRoute;
    }

    public ApiURISelector getApiURISelector(String method) {
        return new ApiURISelector(apiRoute.getUrls(method));
    }
}
