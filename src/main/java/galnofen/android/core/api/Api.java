/*
 * Runs one HTTP API call as a Task. execute builds the request from the ApiRequest, sends it
 * through an Apache HttpClient, reads and, when the body is gzip-encoded, decompresses it, and
 * lets ApiResponse parse it. Success goes to successCallback. Any error goes to fallback, which
 * runs execute again while the request's URI iterator reports another entry and otherwise calls
 * failCallback. Both callbacks post their listener loop to the Handler when one is set, or run it
 * on the calling thread. failCallback keeps the last three failures in a bounded history and
 * passes it to each listener.
 */
package galnofen.android.core.api;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.exception.ApiFailedException;
import galnofen.android.core.api.exception.ApiTimeoutException;
import galnofen.android.core.task.Task;
import galnofen.android.util.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Implements the request sending and response processing logic for APIs. Performs synchronous
 * operations: get the message constructed, send the request, interpret the response and pass the
 * result back to the registered ApiListeners.
 * 
 */
public class Api 
extends Task
{

	/* internal fields */
	private ApiRequest apiRequest;
	/**
	 * Replaced by a new ApiResponse on every execute, so after a retry it holds only the latest
	 * attempt's status and payload.
	 */
	private ApiResponse apiResponse;
	/**
	 * When non-null, listener callbacks are posted to it instead of running on the thread that
	 * called execute; it can only be set from this package.
	 */
	private Handler handler;
	private ApiSessionManager apiSessionManager;
	/**
	 * Built lazily by getHttpClient with default settings if none was given through setHttpClient.
	 */
	private HttpClient httpClient;
	private HttpParams httpParams;;

	// Maximum size of the error history
	public final static int MAX_ERROR_HISTORY_SIZE = 3;


	/**
	 * Unsynchronized list; addListener refuses nulls and duplicates.
	 */
	private ArrayList<ApiListener> listeners = new ArrayList<ApiListener>();
	/**
	 * Caller data attached to this call and read back only through getTag; execute does not use
	 * it.
	 */
	private HashMap<String, Object> objectTags = new HashMap<String, Object>();
	/**
	 * Rolling history of at most MAX_ERROR_HISTORY_SIZE failures, oldest first; see failCallback.
	 */
	private ArrayList<GalnofenException> exceptions = new ArrayList<GalnofenException>(MAX_ERROR_HISTORY_SIZE);

	public static final String AGENT_VERSION = "4.4.1";

	public static final String VERSION = "8";
	public static final String PRODUCTION_SERVER = "https://api.galnofen.io/v" + VERSION + "/";
	public static final String DEBUG_SERVER = "http://test-server.example/api/v"+VERSION+"/";

	/**
	 * Connect and read timeouts, in milliseconds, of the client getDefaultHttpClient builds
	 * without params.
	 */
	public static final int CONN_TIMEOUT = 3000;
	public static final int SOCK_TIMEOUT = 5000;

	private GalnofenContext galnofenContext;

	private static Logger log = new Logger(Api.class, "Api");
	
	/**
	 * Double-brace initialization creates an anonymous ArrayList subclass holding only the
	 * production URI; getDefaultUrls hands out this same mutable list, so a caller's change is
	 * seen by every later caller.
	 */
	private static final List<URI> defulatUrlList = new ArrayList<URI>() {{
		add(URI.create(PRODUCTION_SERVER));
	}};
	

	public static List<URI> getDefaultUrls() {
		return defulatUrlList;
	}

	public Api(GalnofenContext environment) {
		galnofenContext = environment;
	}

	/**
	 * Reads the apiRequest field directly, not through getApiRequest, so a request must have been
	 * set first.
	 */
	@Override
	public String getName() {
		return "api:" + apiRequest.getApiPayload().getApiId();
	}

	/**
	 * Add listener to api
	 * 
	 */
	public void addListener(ApiListener listener) {
		if (listener != null) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		} else {
			log.d("Listeners cannot be null");
		}

	}

	/**
	 * Add listeners to executing api
	 */
	public Api withListeners(ApiListener... listeners) {
		// Returns this so the call can be chained with setApiRequest and withTag while building an
		// Api.
		for (ApiListener l : listeners) {
			this.addListener(l);
		}
		return this;
	}

	/**
	 * Set api request
	 */
	public Api setApiRequest(ApiRequest apiRequest) {
		this.apiRequest = apiRequest;
		return this;
	}

	public Api withTag(String key, Object obj) {
		objectTags.put(key, obj);
		return this;
	}

	public Object getTag(String key) {
		// Returns null both when the key is absent and when the key was stored with a null value.
		return objectTags.containsKey(key) ? objectTags.get(key) : null;
	}

	void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	Handler getHandler(){
		return handler;
	}

	public GalnofenContext getGalnofenContext() {
		return galnofenContext;
	}

	/**
	 * @return the httpClient
	 */
	public HttpClient getHttpClient() {
		// The default client is built from the GalnofenContext's Android Context, so
		// galnofenContext must be non-null here; the client is kept for later calls.
		if(httpClient==null) {
			httpClient = getDefaultHttpClient(null, this.getGalnofenContext().getContext());
		}
		return httpClient;
	}

	public static final HttpClient getDefaultHttpClient(final HttpParams params, Context context) {       
		SSLSessionCache sessionCache;
		// Without a Context, no SSLSessionCache is passed to the socket factory below.
		if (context==null)
			sessionCache = null;
		else
			sessionCache =  new SSLSessionCache(context);

		// The platform factory gets a 5000 ms handshake timeout; the cast relies on
		// getHttpSocketFactory returning the Apache SSLSocketFactory type.
		org.apache.http.conn.ssl.SSLSocketFactory sslFactory = (org.apache.http.conn.ssl.SSLSocketFactory) SSLCertificateSocketFactory.getHttpSocketFactory(5000, sessionCache);
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		sslFactory.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",sslFactory, 443));

		final ThreadSafeClientConnManager connManager;
		final DefaultHttpClient httpClient;
		// Caller-supplied params are used as given; only the null case gets the defaults below.
		if (params != null) {
			connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
			httpClient = new DefaultHttpClient(connManager, params);
		} else {
			// For example, a connect taking over 3000 ms or a read stalling over 5000 ms raises an
			// IOException, which execute reports as an ApiTimeoutException.
			final HttpParams defaultParams = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(defaultParams, false);
			HttpConnectionParams.setConnectionTimeout(defaultParams, CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(defaultParams, SOCK_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(defaultParams, 8192);

			connManager = new ThreadSafeClientConnManager(defaultParams, schemeRegistry);
			httpClient = new DefaultHttpClient(connManager, defaultParams);
		}
		return httpClient;
	}	
	
	public ApiResponse getApiResponse() {
		return apiResponse;
	}

	public ApiRequest getApiRequest() {
		// Creates an empty ApiRequest on first use, so this getter never returns null.
		if (apiRequest == null) {
			apiRequest = new ApiRequest();
		}
		return apiRequest;
	}


	public ApiSessionManager getApiSessionManager() {
		return apiSessionManager;
	}

	public void setApiSessionManager(ApiSessionManager apiSessionManager) {
		this.apiSessionManager = apiSessionManager;
	}

	@Override
	/**
	 * Perform base on the api payload build the message, send the api call to
	 * server, interpret the server's response
	 */
	public void execute() {
		try {
			ApiRequest request = getApiRequest();
			
			HttpEntityEnclosingRequestBase httpRequest = request.prepareHttpApiRequest();
			apiResponse = new ApiResponse();
			HttpClient client = getHttpClient();
			HttpResponse httpResponse;
			String payLoadString = null;

			try {
				log.d("START %s %s method: %s id:%s", httpRequest.getURI(),
						httpRequest.getMethod(), request.getApiPayload()
						.getApiMethod(), request.getApiPayload().getApiId());


				log.v("%s %s \n method: %s \n %s", httpRequest.getURI(),
						httpRequest.getMethod(), request.getApiPayload()
						.getApiMethod(), EntityUtils.toString(httpRequest.getEntity()));

				httpResponse = client.execute(httpRequest);
				apiResponse.setStatusCode(httpResponse.getStatusLine().getStatusCode());

				payLoadString = extractPayload(httpResponse);

				log.d("END %s %s method: %s id:%s", httpRequest.getURI(),
						httpRequest.getMethod(), request.getApiPayload()
						.getApiMethod(), request.getApiPayload().getApiId());
				log.v("RESPONSE: %s\n%s", request.getApiPayload().getApiMethod(),
						payLoadString);
				// The body is parsed before the status is checked, so the error payload is
				// available to the ApiFailedException below.
				apiResponse.processResults(payLoadString);

				// An error object in the payload counts as a failure even when the status is 2xx.
				if (apiResponse.getApiPayload()!=null && apiResponse.getApiPayload().getApiError()!=null) {
					throw new ApiException("Api Failed. System error.");
				}

				// Redirect codes 301 and 302 are reported as success as well; a 404 or 500, for
				// example, takes the default branch and becomes an ApiFailedException.
				switch (apiResponse.getStatusCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_ACCEPTED:
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
					successCallback(apiResponse);
					break;
				default:
					log.d("API ERROR %s %s \n", httpRequest.getMethod(),
							httpResponse.getStatusLine());
					throw new ApiFailedException("Server Error",
							httpRequest.getMethod(), httpResponse
							.getStatusLine().getStatusCode(),
							apiResponse.getApiPayload().getApiError());
				}
			} catch (ClientProtocolException e1) {
				// Protocol errors and I/O errors, including connect and read timeouts, are both
				// reported as ApiTimeoutException.
				throw new ApiTimeoutException(e1);
			} catch (IOException e2) {
				throw new ApiTimeoutException(e2);
			} 
		} catch (Throwable te) {
			// Every error, including the ones thrown above, is wrapped again in an ApiException,
			// so listeners see the original error as its cause.
			this.fallback(new ApiException(te));
			log.d(te);
		}
	}

	/**
	 * Listeners stay registered after a success, and an exception from one listener is logged
	 * without stopping the others.
	 */
	public void successCallback(final ApiResponse response){
		final Api api = this;
		Runnable runCallSuccess = new Runnable()  {
			@Override
			public void run() {
				for(ApiListener listener :listeners){
					try{
						listener.apiSuccess(api);
					}
					catch(Exception e){
						log.d(e);
					}
				}
			}
		};

		// With a Handler, the loop runs later on the Handler's thread, so execute returns before
		// the listeners are told.
		if(handler!=null){
			handler.post(runCallSuccess);
		}
		else{
			runCallSuccess.run();
		}
	}

	public void fallback(GalnofenException e){

		// Retries by calling execute again on this same Api while the request's URI iterator
		// reports another entry. Errors from those attempts are not added to the history; only the
		// error passed here once no entry remains reaches failCallback.
		if (apiRequest.getUri()!=null && apiRequest.getUri().hasNext()) {
			execute();
		} else {
			failCallback(e);
		}

	}

	public void failCallback(GalnofenException e) {
		// Keeps the history at MAX_ERROR_HISTORY_SIZE: with 3 stored, a fourth failure drops index
		// 0, leaving the second, third and fourth.
		if (exceptions.size()>=MAX_ERROR_HISTORY_SIZE) {
			exceptions.remove(0);
		}
		exceptions.add(e);

		final Api api = this;
		Runnable runCallFailure = new Runnable()  {
			@Override
			public void run() {
				// Each listener is removed through the iterator before it is called, which avoids
				// a ConcurrentModificationException; a failed Api therefore tells each listener
				// once and holds none afterwards.
				Iterator<ApiListener> it = listeners.iterator();
				while (it.hasNext()) {
					ApiListener listener = it.next();
					it.remove();
					try{
						// Listeners receive the live history list rather than a copy, so a later
						// failCallback changes what they hold.
						listener.apiFailed(api, exceptions);
					}
					catch(Exception e){
						log.d(e);
					}
				}
			}
		};

		if (handler != null) {
			handler.post(runCallFailure);
		} else {
			runCallFailure.run();
		}
	}

	public void removeAllListeners() {
		listeners.clear();
	}

	/**
	 * Returns an empty string when the entity has no content stream.
	 */
	public String extractPayload(HttpResponse httpResponse) throws ApiException  {
		String payLoadString;
		try {
			HttpEntity entity = httpResponse.getEntity();
			payLoadString = "";
			InputStream responseStream = entity.getContent();  //get response input stream
			if (responseStream != null) {
				Header contentEncoding = entity.getContentEncoding();
				// Decompression happens only when Content-Encoding contains gzip; any other
				// encoding is read as is.
				if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
					// wrap the response stream with a gzipstream
					responseStream = new GZIPInputStream(responseStream);
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
				StringBuilder sb = new StringBuilder();
				String line;
				// readLine drops line terminators, so a multi-line body comes back joined with no
				// newlines; the lines a and b give ab.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				payLoadString=sb.toString();
				br.close();
			}
		} catch (IOException e) {
			// Read errors are reported with the method label POST and an empty ApiError, whatever
			// method the request used.
			throw new ApiFailedException(e, "POST", httpResponse.getStatusLine().getStatusCode(), new ApiError());
		}

		return payLoadString;
	}

	@Override
	public String toString() {
		// Calling toString creates an empty ApiRequest if none was set.
		return this.getApiRequest() != null ? this.getApiRequest().toString() : super.toString();
	}

	/**
	 * Returns the same list that failCallback updates, not a snapshot.
	 */
	public ArrayList<GalnofenException> getExceptions() {
		return this.exceptions;
	}

}
