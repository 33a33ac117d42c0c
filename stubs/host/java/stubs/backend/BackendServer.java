// Stand-in for the Galnofen SDK's back end (its HTTP/JSON wire protocol) for tests and the example app; not the real service.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One JSON request per POST ({api, method, id, header?, network, params, session?}), one reply
 * {"session":{...},"results":[...]}. Checks the Basic credential against the data file's apps, keeps
 * sessions and a per-app, per-install store in memory. All shared state is guarded by this object's
 * lock; methods run under it, one at a time.
 */
public class BackendServer {

	public static final String DEFAULT_DATA = "/stubs/backend/apps.json";

	/** One API method: returns the result's "params"; throwing {@link Error} makes an error result. */
	public interface Method {
		JSONObject handle(Call call) throws Exception;
	}

	/** An error result (or, for UNAUTHORIZED_ACCESS at the root, a failed call). */
	@SuppressWarnings("serial")
	public static class Error extends RuntimeException {
		public final String type;
		public final String subType;
		public final boolean shouldRetry;

		public Error(String type, String subType, boolean shouldRetry) {
			super(type + "/" + subType);
			this.type = type;
			this.subType = subType == null ? "" : subType;
			this.shouldRetry = shouldRetry;
		}

		JSONObject toJson() throws Exception {
			return new JSONObject().put("type", type).put("subType", subType).put("shouldRetry", shouldRetry);
		}
	}

	/** One request as a method sees it. */
	public final class Call {
		public final JSONObject app;        // the app's record from the data file
		public final JSONObject request;    // the whole request body
		public final JSONObject params;     // request params (never null)
		public final JSONObject header;     // may be null
		public final JSONObject session;    // the session the request carried, may be null
		public final String id, method, installId, remoteAddress;
		/** The result being built ({id, method}); a method may add root-level keys (e.g. "ts"). */
		public final JSONObject result;
		final List<JSONObject> extra = new ArrayList<>();

		Call(JSONObject app, JSONObject request, String installId, String remoteAddress) throws Exception {
			this.app = app;
			this.request = request;
			JSONObject p = request.optJSONObject("params");
			this.params = p == null ? new JSONObject() : p;
			this.header = request.optJSONObject("header");
			this.session = request.optJSONObject("session");
			this.id = request.optString("id", null);
			this.method = request.optString("method", "");
			this.installId = installId;
			this.remoteAddress = remoteAddress;
			this.result = new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("method", method);
		}

		public String packageName() {
			return app.optString("packageName");
		}

		/** The app-wide store (live; key "installs" holds the per-install stores). */
		public JSONObject appState() throws Exception {
			return store(packageName());
		}

		/** The store of the calling install; without a known install id the SDK is asked for its header. */
		public JSONObject installState() throws Exception {
			if (installId == null)
				throw new Error("ILLEGAL_STATE", "HEADER_REQUIRED", true);
			return child(child(appState(), "installs"), installId);
		}

		/** Adds another result to this reply (e.g. a piggybacked getEnvars). */
		public void push(JSONObject result) {
			extra.add(result);
		}
	}

	private final JSONObject data;
	private final Map<String, Method> methods = new HashMap<>();
	private final Map<String, JSONObject> stores = new HashMap<>();
	private final Map<String, String[]> sessions = new HashMap<>(); // sid -> {packageName, installId}
	private final Deque<JSONObject> pushed = new ArrayDeque<>();
	private final Map<String, Deque<Error>> failures = new HashMap<>();
	private final List<JSONObject> requests = new ArrayList<>();
	private final Map<String, String> pages = new HashMap<>(); // path -> html, served over GET
	private int hits;
	private HttpServer server;
	private ExecutorService pool;

	public BackendServer() {
		this(load(DEFAULT_DATA));
	}

	public BackendServer(JSONObject data) {
		this.data = data;
		register("init", this::init);
		register("getEnvars", call -> new JSONObject().put("envars", copy(call.app.optJSONObject("envars"))));
		register("nop", call -> new JSONObject());
		EventMethods.register(this);
		PluginMethods.register(this);
		CoreMethods.register(this, this::init);
		StoreMethods.register(this);
		SocialMethods.register(this);
	}

	private static JSONObject load(String resource) {
		try (InputStream in = Objects.requireNonNull(BackendServer.class.getResourceAsStream(resource), resource)) {
			return new JSONObject(new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the back-end data " + resource, e);
		}
	}

	// ---- lifecycle ----

	public synchronized BackendServer start() {
		if (server != null)
			return this;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot bind the back-end stand-in", e);
		}
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::exchange);
		pages.keySet().forEach(path -> server.createContext(path, this::page));
		server.start();
		return this;
	}

	public synchronized String getUrl() {
		if (server == null)
			throw new IllegalStateException("Back-end stand-in not started");
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v8/";
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	// ---- extension and test hooks ----

	public synchronized void register(String method, Method m) {
		methods.put(method, m);
	}

	/** Serves html at path (GET), for methods that answer with the URL of a page. */
	public synchronized void page(String path, String html) {
		if (pages.put(path, html) == null && server != null)
			server.createContext(path, this::page);
	}

	private void page(HttpExchange ex) {
		try (ex) {
			String html;
			synchronized (this) {
				html = pages.get(ex.getHttpContext().getPath());
			}
			byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Queues a result appended to the next authorized reply. */
	public synchronized void push(JSONObject result) {
		pushed.add(result);
	}

	/** The next call of method gets an error result of that type, its params echoed. */
	public synchronized void failNext(String method, String type, boolean shouldRetry) {
		failures.computeIfAbsent(method, k -> new ArrayDeque<>()).add(new Error(type, "", shouldRetry));
	}

	/** Every request body received, in order (a copy). */
	public synchronized List<JSONObject> requests() {
		return new ArrayList<>(requests);
	}

	public synchronized int hits() {
		return hits;
	}

	/** A copy of the app's store: its own keys plus "installs": {installId: {...}}. */
	public synchronized JSONObject state(String packageName) {
		try {
			return copy(store(packageName));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) {
		try (ex) {
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				send(ex, 405, error("METHOD_NOT_ALLOWED"));
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject request = null;
			try {
				request = new JSONObject(new JSONTokener(body));
			} catch (Exception e) {
				// not JSON: a bad request
			}
			synchronized (this) {
				hits++;
				if (request != null)
					requests.add(request);
			}
			if (request == null)
				send(ex, 400, error("BAD_REQUEST"));
			else
				send(ex, 200, reply(request, ex.getRequestHeaders().getFirst("Authorization"),
						ex.getRemoteAddress().getAddress().getHostAddress()));
		} catch (Exception e) {
			e.printStackTrace(); // the reply could not be made or sent; the client sees a failed call
		}
	}

	private static void send(HttpExchange ex, int status, Object body) throws Exception {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject error(String type) throws Exception {
		return new JSONObject().put("error", new Error(type, "", false).toJson());
	}

	// ---- protocol ----

	private synchronized JSONObject reply(JSONObject request, String auth, String remote) throws Exception {
		JSONObject app = authorize(auth);
		if (app == null)
			return error("UNAUTHORIZED_ACCESS");
		String pkg = app.optString("packageName");

		// The session: a known sid of this app is read back, otherwise a new one is made.
		JSONObject carried = request.optJSONObject("session");
		String sid = carried == null ? null : carried.optString("sid", null);
		String[] known = sid == null ? null : sessions.get(sid);
		if (known == null || !known[0].equals(pkg)) {
			sid = UUID.randomUUID().toString();
			known = new String[] {pkg, null};
			sessions.put(sid, known);
		}
		JSONObject header = request.optJSONObject("header");
		JSONObject user = header == null ? null : header.optJSONObject("user");
		String fromHeader = user == null ? "" : user.optString("installId", "");
		if (!fromHeader.isEmpty())
			known[1] = fromHeader;

		Call call = new Call(app, request, known[1], remote);
		JSONArray results = new JSONArray();
		results.put(dispatch(call));
		List<JSONObject> more = new ArrayList<>(call.extra);
		more.addAll(pushed);
		pushed.clear();
		for (JSONObject extra : more)
			results.put(extra.optJSONObject("params") == null ? extra.put("params", new JSONObject()) : extra);

		JSONObject session = new JSONObject().put("sid", sid).put("locale", geoip(remote));
		if (known[1] != null)
			session.put("installId", known[1]);
		return new JSONObject().put("session", session).put("results", results);
	}

	private JSONObject dispatch(Call call) throws Exception {
		Deque<Error> planned = failures.get(call.method);
		Error failure = planned == null ? null : planned.poll();
		if (failure == null && !methods.containsKey(call.method))
			failure = new Error("UNKNOWN_METHOD", "", false);
		if (failure == null) {
			try {
				JSONObject params = methods.get(call.method).handle(call);
				return call.result.put("params", params == null ? new JSONObject() : params);
			} catch (Error e) {
				failure = e;
			} catch (Exception e) {
				e.printStackTrace();
				failure = new Error("INTERNAL_ERROR", String.valueOf(e.getMessage()), false);
			}
		}
		call.extra.clear();
		return call.result.put("params", call.params).put("error", failure.toJson());
	}

	/** "Basic b64(packageName:apiKey)", URL-safe or standard Base64; the matching app or null. */
	private JSONObject authorize(String auth) {
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String b64 = auth.substring(6).trim();
		String text;
		try {
			Base64.Decoder decoder = b64.matches(".*[-_].*") ? Base64.getUrlDecoder() : Base64.getDecoder();
			text = new String(decoder.decode(b64), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = text.indexOf(':');
		if (colon < 0)
			return null;
		JSONObject app = app(text.substring(0, colon));
		return app != null && app.optString("apiKey").equals(text.substring(colon + 1)) ? app : null;
	}

	/** The app record of that package, or null. */
	public JSONObject app(String packageName) {
		JSONArray apps = data.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject app = apps.optJSONObject(i);
			if (app != null && packageName.equals(app.optString("packageName")))
				return app;
		}
		return null;
	}

	private JSONObject geoip(String remote) throws Exception {
		JSONObject table = data.optJSONObject("geoip");
		if (table == null)
			return new JSONObject();
		return copy(table.has(remote) ? table.optJSONObject(remote) : table.optJSONObject("_"));
	}

	private JSONObject store(String packageName) throws Exception {
		JSONObject store = stores.get(packageName);
		if (store == null) {
			JSONObject app = app(packageName);
			stores.put(packageName, store = copy(app == null ? null : app.optJSONObject("state")));
		}
		return store;
	}

	private static JSONObject child(JSONObject parent, String key) throws Exception {
		JSONObject child = parent.optJSONObject(key);
		if (child == null)
			parent.put(key, child = new JSONObject());
		return child;
	}

	/** A deep copy; an empty object for null. */
	private static JSONObject copy(JSONObject o) throws Exception {
		return o == null ? new JSONObject() : new JSONObject(o.toString());
	}

	// ---- methods ----

	private JSONObject init(Call call) throws Exception {
		JSONObject params = new JSONObject()
				.put("apiUrls", new JSONObject().put("_", new JSONArray().put(getUrl())));
		if (call.params.has("newInstall"))
			params.put("newInstall", call.params.get("newInstall"));
		if (call.installId != null) {
			JSONObject install = call.installState();
			if (call.header != null)
				install.put("header", copy(call.header));
			if (call.params.has("newInstall"))
				install.put("newInstall", call.params.get("newInstall"));
			install.put("inits", install.optInt("inits") + 1);
		}
		JSONObject envars = copy(call.app.optJSONObject("envars"));
		if (envars.length() > 0)
			call.push(new JSONObject().put("method", "getEnvars").put("params", new JSONObject().put("envars", envars)));
		return params;
	}
}
