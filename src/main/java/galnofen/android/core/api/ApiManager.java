/*
 * Coordinates outgoing API calls and their replies. execute builds a request through the handler
 * registered for a method and queues it in a throttle that is built with this manager as its
 * listener. executeApiRequest drops duplicates of in-progress calls, fills in header, credential,
 * network status and session, records the request as running, and schedules an Api task on a
 * thread pool chosen per method. apiSuccess and apiFailed update the shared session, route each
 * result to its method's handler, retry while attempts remain, and notify the throttle. An
 * unauthorized-access error deauthorizes the app and fires the registered access-denied callback.
 */
package galnofen.android.core.api;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import galnofen.android.GeoIPLocation;
import galnofen.android.GalnofenException;
import galnofen.android.app.UnauthorizedAccessCallback;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.handlers.NopApiHandler;
import galnofen.android.core.api.handlers.RequestThrottleApiHandler;
import galnofen.android.core.api.security.HTTPBasicApiCredential;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.concurrent.TaskThreadpoolExecutor;
import galnofen.android.core.task.Countdown;
import galnofen.android.core.task.Task;
import galnofen.android.core.task.TaskException;
import galnofen.android.core.task.TaskRunner;
import galnofen.android.util.Logger;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

public class ApiManager implements ApiListener, ApiRequestThrottleListener {

    /**
     * Fallback pool for any method that apiThreadPoolFactory does not map to a pool of its own.
     */
    private final TaskThreadpoolExecutor defaultApiThreadPoolExecutor;
    private final TaskRunner taskrunner;
    private final CallbackCenter callbackCenter;
    private final ApiHandlerRegistry apiHandlerRegistry;
    /**
     * Requests handed to submit and not yet answered. They are added just before submit and
     * removed on success, on failure, or when submit finds the app unauthorized.
     */
    private final RunningApiRequests runningApiRequests;
    /**
     * Holds the global session. Each response that carries a session replaces it, and submit
     * copies it into any request payload that has none.
     */
    private final ApiSessionManager apiSessionManager;
    private final ApiRequestThrottle apiRequestThrottle;
    private final GalnofenContext galnofenContext;
    private Logger logger = new Logger(ApiManager.class, "ApiManager");
    private final Handler handler;
    /**
     * Guards getSharedClient, which waits at most one second for it.
     */
    private final Lock apiClientLock = new ReentrantLock();
    /**
     * Both factories below are built from this one route object, and updateApiRouteConfig changes
     * it in place rather than replacing it.
     */
    private ApiRoute apiRoute = ApiRoute.getDefault();
    private ApiURISelectorFactory apiUriSelectorFactory = new ApiURISelectorFactory(apiRoute);
    private ApiThreadPoolFactory apiThreadPoolFactory = new ApiThreadPoolFactory(apiRoute);

    public ApiManager(final TaskRunner taskrunner, final GalnofenContext galnofenContext,
            ApiHandlerRegistry apiHandlerRegistry, Handler handler, CallbackCenter cbc,
            TaskThreadpoolExecutor defaultApiThreadPoolExecutor) {
        this.handler = handler;
        this.galnofenContext = galnofenContext;
        this.apiHandlerRegistry = apiHandlerRegistry;
        this.defaultApiThreadPoolExecutor = defaultApiThreadPoolExecutor;
        this.defaultApiThreadPoolExecutor.setName("ApiManager_DefaultPool");

        // The same no-op task is run once here and also handed to the throttle. A TaskException is
        // only printed, so construction still completes.
        NopTask nop = new NopTask(this);
        this.taskrunner = taskrunner;
        callbackCenter = cbc;
        try {
            taskrunner.run(nop);
        } catch (TaskException e) {
            e.printStackTrace();
        }
        apiSessionManager = new ApiSessionManager();
        runningApiRequests = new RunningApiRequests();
        // The throttle is created with this manager as its listener and is then wrapped in a
        // handler, registered with the registry and subscribed to the callback center's system
        // channel.
        apiRequestThrottle = new ApiRequestThrottle(this, galnofenContext, nop);
        RequestThrottleApiHandler throttleApiHandler = new RequestThrottleApiHandler(
                apiRequestThrottle);
        this.apiHandlerRegistry.registerApiHandler(throttleApiHandler);
        // A no-op handler is registered alongside the throttle handler so the registry can resolve
        // both.
        this.apiHandlerRegistry.registerApiHandler(new NopApiHandler());
        cbc.addCallback(apiRequestThrottle, cbc.getChannelManager().getSystemChannel());
    }

    public HttpClient getSharedClient() {
        boolean locked = false;
        try {
            // If the lock is not acquired within one second, the client is still built, but
            // without holding the lock, and the finally block skips unlock. Only an interrupt
            // while waiting makes this return null.
            locked = apiClientLock.tryLock(1, TimeUnit.SECONDS);
            return Api.getDefaultHttpClient(null, getGalnofenContext().getContext());
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (locked) {
                apiClientLock.unlock();
            }
        }
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    /**
     * The result combines requests already submitted with requests still queued in the throttle
     * for the same method. hasSameCall uses it to detect duplicates.
     */
    public ArrayList<ApiRequest> getInProgressApis(String method) {
        ArrayList<ApiRequest> apiRequests = new ArrayList<ApiRequest>();
        apiRequests.addAll(runningApiRequests.getApiRequest(method));
        apiRequests.addAll(apiRequestThrottle.getApiRequest(method));
        return apiRequests;
    }

    /**
     * While the application is not authorized, the request is dropped, and taken off the running
     * list, with only a debug log and no exception. Any failure while preparing or scheduling is
     * wrapped in ApiException.
     */
    public void submit(Api api) throws ApiException {
        if (galnofenContext.isApplicationAuthorized()) {
            try {
                ApiRequest apiRequest = api.getApiRequest();
                String method = apiRequest.getApiPayload().getApiMethod();
                // A request that already carries a session keeps it. Otherwise the manager's
                // global session is applied, if one exists.
                if (apiRequest.getApiPayload() != null
                        && apiRequest.getApiPayload().getApiSession() == null) {
                    // apply global session
                    if (apiSessionManager != null && apiSessionManager.getApiSession() != null) {
                        apiRequest.getApiPayload().setApiSession(apiSessionManager.getApiSession());
                    }
                }
                // A request without a URI selector gets one chosen for its method.
                if (apiRequest.getUri() == null) {
                    apiRequest.setUri(apiUriSelectorFactory.getApiURISelector(method));
                }

                // The Api task runs on the pool registered for the method, or on the default pool
                // when there is none.
                taskrunner.run(api,
                        apiThreadPoolFactory.getThreadPoolExecutor(method,
                                defaultApiThreadPoolExecutor));
            } catch (Exception e) {
                throw new ApiException(e);
            }
        } else {
            runningApiRequests.remove(api.getApiRequest());
            logger.d("Api failed to summit: Application is not authorized.");
        }
    }

    public ApiHandlerRegistry getApiHandlerRegistry() {
        return this.apiHandlerRegistry;
    }

    public void execute(String method, JSONObject params) throws ApiException {
        // The registry lookup for the method can throw ApiException. The new request is queued in
        // the throttle rather than run at once.
        ApiHandler handler = this.apiHandlerRegistry.getApiHandler(method);
        ApiRequest apiRequest = handler.createRequest(params);
        apiRequestThrottle.submit(apiRequest);
    }

    /**
     * Each in-progress request for the same method is compared with this one by the method's
     * handler on their raw payload JSON. The request itself is skipped by identity, and the loop
     * stops at the first match. For example, with two queued calls for one method whose payloads
     * the handler deems equal, the second returns true.
     */
    private boolean hasSameCall(ApiRequest apiRequest) throws ApiException {
        boolean result = false;
        String method = apiRequest.getApiPayload().getApiMethod();
        ArrayList<ApiRequest> apiRequests = getInProgressApis(method);
        ApiHandler apiHandler = apiHandlerRegistry.getApiHandler(method);
        for (ApiRequest runningApiRequest : apiRequests) {
            if (runningApiRequest != apiRequest) {
                result = apiHandler.isSameCall(apiRequest.getApiPayload().getPayload(),
                        runningApiRequest.getApiPayload().getPayload());
                if (result) {
                    logger.i("Same call detected :%s", method);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void executeApiRequest(ApiRequest apiRequest) {
        // A null request is only logged, and no failure path runs.
        if (apiRequest != null) {
            try {
                // A duplicate call is dropped silently: it is neither run nor failed.
                if (!hasSameCall(apiRequest)) {
                    // A header is attached automatically only to InitApi requests that lack one.
                    if (apiRequest.getApiPayload().getApiHeader() == null
                            && apiRequest.getType() == ApiRequest.ApiRequestType.InitApi) {
                        ApiHeader apiHeader = new ApiHeader(galnofenContext);
                        apiRequest.getApiPayload().setApiHeader(apiHeader);
                    }
                    // Requests without a credential get HTTP basic credentials built from the
                    // context.
                    if (apiRequest.getCredential() == null) {
                        apiRequest.setCredential(new HTTPBasicApiCredential(galnofenContext));
                    }
                    // Network status is refreshed on every attempt, including retries.
                    apiRequest.getApiPayload().setNetworkStatus(galnofenContext.getNetworkStatus());
                    Api api = new Api(galnofenContext);
                    api.setHttpClient(getSharedClient());
                    api.setApiSessionManager(apiSessionManager);
                    api.setApiRequest(apiRequest);
                    api.withListeners(this);
                    api.setHandler(this.handler);
                    api.setHttpClient(getSharedClient());
                    // The request is tracked as running before submit, so a reply that comes back
                    // at once still finds it to remove.
                    runningApiRequests.add(apiRequest);
                    this.submit(api);
                }
            } catch (ApiException e) {
                // Any ApiException here, whether from the handler lookup in hasSameCall or from
                // submit, goes through failApiRequest. That path applies the normal retry-or-fail
                // logic.
                failApiRequest(apiRequest);
                logger.e(e);
            }
        } else {
            logger.e(new ApiException("Api Submission Failed. Missing Api Request."));
        }
    }

    @Override
    public void failApiRequest(ApiRequest apiRequest) {
        // Wraps the request in a FailFastApi with an empty error list, so apiFailed treats it like
        // any other failed call.
        this.apiFailed(new FailFastApi(galnofenContext, apiRequest, this.apiSessionManager),
                new ArrayList<GalnofenException>());
    }

    public void retryExecute(ApiRequest apiRequest) throws ApiException {
        // Uses up one attempt and clears the session, so that submit applies the current global
        // session on the next try. For example, 3 remaining becomes 2, and 2 is logged.
        apiRequest.getApiPayload().decrementAttemptsRemaining(1);
        apiRequest.getApiPayload().setApiSession(null);
        logger.i("Retrying api method:%s remaining attempts: %d",
                apiRequest.getApiPayload().getApiMethod(),
                apiRequest.getApiPayload().getAttemptsRemaining());
        try {
            // The retry runs as a task on the method's pool, together with the throttle. A
            // TaskException is only logged, so the retry is lost without further notice.
            this.taskrunner.run(new ApiRetry(apiRequest, apiRequestThrottle), apiThreadPoolFactory
                    .getThreadPoolExecutor(apiRequest.getApiPayload().getApiMethod(),
                            defaultApiThreadPoolExecutor));
        } catch (TaskException e) {
            logger.e(e);
        }
    }

    @Override
    public void apiSuccess(Api api) {
        // The request stops counting as in progress before any results are handled.
        runningApiRequests.remove(api.getApiRequest());
        ApiResponse apiResponse = api.getApiResponse();
        // A session returned by the server replaces the global one used by later submits.
        ApiSession apiSession = apiResponse.getApiPayload().getApiSession();
        if (apiSession != null)
            if (this.apiSessionManager != null) {
                this.apiSessionManager.setApiSession(apiSession);
            }
        setGeoIPLocation(apiResponse);
        // Each result payload is handled by the handler for its own method. If that handler's
        // lookup throws, only that result is skipped, with a warning.
        for (ApiPayload apiPayload : apiResponse.getResults()) {
            try {
                ApiHandler apiHandler = apiHandlerRegistry.getApiHandler(apiPayload.getApiMethod());
                if (apiPayload.getApiError() != null) {
                    logger.d("api result %s has error error: %s - %s", apiPayload.getApiMethod(),
                            apiPayload.getApiId(), apiPayload.getApiError().getType(), apiPayload
                                    .getApiError().getSubtype());
                    if (apiPayload.getApiError() != null
                            && apiPayload.getApiError().getType().equals("UNAUTHORIZED_ACCESS")) {
                        galnofenContext.deauthorizeApp();
                        UnauthorizedAccessCallback cb = (UnauthorizedAccessCallback) this.callbackCenter
                                .getCallback(UnauthorizedAccessCallback.class);
                        cb.onAccessDeny();
                    }
                    if (apiPayload.getApiError().isShouldRetry()) {
                        // The handler builds the retry request, which takes the id of the original
                        // request.
                        ApiRequest retryRequest = apiHandler.handleRetry(apiPayload);
                        retryRequest.getApiPayload().setApiId(
                                api.getApiRequest().getApiPayload().getApiId());
                        // A header-required error makes the retry carry a freshly built header.
                        if (apiPayload.getApiError() != null
                                && apiPayload.getApiError().getType().equals("ILLEGAL_STATE")
                                && apiPayload.getApiError().getSubtype().equals("HEADER_REQUIRED")) {
                            retryRequest.getApiPayload().setApiHeader(new ApiHeader(galnofenContext));
                        }

                        // Attempts are read from the result payload, not from retryRequest. Any
                        // value above zero schedules a retry, and zero or below hands the result
                        // to handleFailure.
                        if (apiPayload.getAttemptsRemaining() > 0) {
                            retryExecute(retryRequest);
                        } else {
                            apiHandler.handleFailure(api, apiPayload);
                        }
                    } else {
                        apiHandler.handleFailure(api, apiPayload);
                    }
                } else {
                    apiHandler.handleResponse(api, apiPayload);
                }
            } catch (ApiException e) {
                logger.w("Error getting apiHandler. method:%s", apiPayload.getApiMethod());
            }
        }

        // The throttle is told once, after every result has been handled.
        apiRequestThrottle.onApiSuccess(api.getApiRequest(), api.getApiResponse());
    }

    @Override
    public void apiFailed(Api api, List<GalnofenException> e) {
        // On unauthorized access the app is deauthorized and the callback fired. The request is
        // then dropped, with no retry and no handler failure call.
        if (api.getApiResponse() != null && api.getApiResponse().getApiPayload() != null
                && api.getApiResponse().getApiPayload().getApiError() != null
                && api.getApiResponse().getApiPayload().getApiError().getType()
                        .equals("UNAUTHORIZED_ACCESS")) {
            galnofenContext.deauthorizeApp();
            UnauthorizedAccessCallback cb = (UnauthorizedAccessCallback) this.callbackCenter
                    .getCallback(UnauthorizedAccessCallback.class);
            cb.onAccessDeny();
            runningApiRequests.remove(api.getApiRequest());
            apiRequestThrottle.onApiFail(api.getApiRequest());
        } else {
            ApiRequest apiRequest = api.getApiRequest();
            ApiPayload apiPayload = apiRequest.getApiPayload();
            if (apiPayload.getApiError() != null) {
                logger.d("api result %s has error error: %s - %s", apiPayload.getApiMethod(),
                        apiPayload.getApiId(), apiPayload.getApiError().getType(), apiPayload
                                .getApiError().getSubtype());
            }
            try {
                runningApiRequests.remove(apiRequest);
                ApiHandler apiHandler = apiHandlerRegistry.getApiHandler(apiRequest.getApiPayload()
                        .getApiMethod());
                ApiRequest retryRequest = apiHandler.handleRetry(apiRequest.getApiPayload());
                // Attempts are read from the original request's payload. For example, with 1
                // remaining the retry is scheduled, while with 0 the handler gets a FailFastApi
                // through handleFailure.
                if (apiRequest.getApiPayload().getAttemptsRemaining() > 0) {
                    retryExecute(retryRequest);
                } else {
                    runningApiRequests.remove(apiRequest);
                    apiHandler.handleFailure(new FailFastApi(galnofenContext, apiRequest,
                            apiSessionManager), apiRequest.getApiPayload());
                }
            } catch (ApiException exception) {
                // Handler lookup or retry errors are only logged. The throttle is still notified
                // below.
                logger.d("Can not handle api failure %s", apiRequest.toString());
                logger.d(exception);
            }
            apiRequestThrottle.onApiFail(apiRequest);
        }
    }

    /**
     * Waits the payload's nextAttempt interval through a Countdown task and then puts the request
     * back into the throttle queue. The task name joins method and id, so method "m" with id "7"
     * gives "m7".
     */
    public void retryApiRequest(final ApiRequest apiRequest) throws TaskException {
        final ApiPayload payload = apiRequest.getApiPayload();
        final long interval = payload.getNextAttempt();
        Task task = new Task(new Countdown(interval)) {

            @Override
            public String getName() {
                return payload.getApiMethod() + payload.getApiId();
            }

            @Override
            protected void execute() {
                apiRequestThrottle.add(apiRequest);
            }
        };
        taskrunner.run(task);
    }

    public ApiSessionManager getApiSessionManager() {
        return this.apiSessionManager;
    }

    /**
     * The throttle does not run until this is called.
     */
    public void startApiRequestThrottle() {
        this.apiRequestThrottle.start();
    }

    public void updateApiRouteConfig(JSONObject config) {
        apiRoute.updateConfig(config);
    }

    /**
     * A "locale" object inside the response's "session" updates the context's existing location.
     * Without it, the context's location is replaced by a new, empty GeoIPLocation.
     */
    private void setGeoIPLocation(ApiResponse apiResponse) {
        JSONObject session = apiResponse.getApiPayload().getPayload().optJSONObject("session");
        if (session != null && session.has("locale")) {
            JSONObject locale = session.optJSONObject("locale");
            getGalnofenContext().getGeoIPLocation().setGeoIPLocation(locale);
        } else {
            getGalnofenContext().setGeoIPLocation(new GeoIPLocation());
        }
    }
}
