// Stand-in for the Facebook Android SDK 3.x Request (Graph API call); plain own code. It answers from a
// graph it holds in memory (GRAPH: path -> object, starting with "me"), not from Facebook: GET gives the
// object at the path, POST (needs a publish permission) makes an object with a new id and adds it to the
// path's "data" list, DELETE removes an object. An unknown path, a closed session or a missing permission
// gives a FacebookRequestError as the Graph API would. The answer reaches the callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	/** The graph this stand-in answers from. */
	public static final Map<String, JSONObject> GRAPH = new HashMap<String, JSONObject>();
	private static long lastId = 1000;

	static {
		try {
			GRAPH.put("me", new JSONObject().put("id", "100001").put("name", "Galnofen Tester"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	/**
	 * Unlike the SDK, whose executeAsync returns a RequestAsyncTask and makes the network call off
	 * the calling thread, this answers from GRAPH at once on the calling thread and returns
	 * nothing; only the callback is posted to the main thread.
	 */
	public void executeAsync() {
		final Response response = answer();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback != null)
					callback.onCompleted(response);
			}
		});
	}

	private Response answer() {
		if (session == null || !session.isOpened())
			return error(400, 2500, "An active access token must be used to query information about the current user.");
		synchronized (GRAPH) {
			try {
				if (method == HttpMethod.POST) {
					boolean allowed = false;
					for (String p : session.getPermissions())
						allowed |= p.startsWith("publish");
					if (!allowed)
						return error(403, 200, "(#200) The user hasn't authorized the application to perform this action");
					return ok(new JSONObject().put("id", post(graphPath, parameters)));
				}
				JSONObject found = GRAPH.get(graphPath);
				if (found == null)
					return error(404, 803, "(#803) Some of the aliases you requested do not exist: " + graphPath);
				if (method == HttpMethod.DELETE) {
					GRAPH.remove(graphPath);
					return ok(new JSONObject().put("success", true));
				}
				return ok(new JSONObject(found.toString()));
			} catch (Exception e) {
				// A JSON failure is thrown out of executeAsync here, while the SDK reports request
				// failures to the callback inside the Response.
				throw new FacebookException(e);
			}
		}
	}

	/** Makes an object of the params under a new id and lists it under the path; gives the id (the web dialogs and the events logger post through it). */
	public static String post(String path, Bundle params) throws Exception {
		synchronized (GRAPH) {
			String id = String.valueOf(++lastId);
			JSONObject object = new JSONObject().put("id", id);
			if (params != null)
				for (String key : params.keySet())
					object.put(key, String.valueOf(params.get(key)));
			GRAPH.put(id, object);
			JSONObject list = GRAPH.get(path);
			if (list == null)
				GRAPH.put(path, list = new JSONObject().put("data", new JSONArray()));
			list.getJSONArray("data").put(object);
			return id;
		}
	}

	private static Response ok(JSONObject json) {
		return new Response(GraphObject.Factory.create(json, GraphObject.class), null);
	}

	private static Response error(int status, int code, String message) {
		return new Response(null, new FacebookRequestError(status, code, "OAuthException", message));
	}
}
