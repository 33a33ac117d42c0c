/*
 * Looks up the MethodHandler registered under a method name and calls the entry point that matches
 * the route: routeHmi calls handleWebInvoke, routePmi calls handlePushInvoke, routeSmi calls
 * handleServerInvoke, routeEmi calls handleEventInvoke and route calls handleInvoke. The URI
 * variants take the host as the method name and turn the query into a JSONObject of params.
 * Unknown methods are ignored, and exceptions raised while routing are logged instead of thrown.
 */
package galnofen.android.core.method;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodRouter {
	private static final Logger logger = new Logger(MethodRouter.class, "MethodInvocationRouter");

	/**
	 * Returns true for any URI with a host and the exact, case-sensitive scheme "galnofen+hmi",
	 * even when parsing or the handler fails; any other URI returns false and is left untouched.
	 */
	public static boolean routeHmi(String webviewId, Uri uri, MethodHandlerRegistry methodHandlerRegistry) {
		boolean shouldOverride = false;
		if (uri.getScheme() != null && uri.getHost() != null
				&& uri.getScheme().equals("galnofen+hmi")) {
			shouldOverride = true;
			try {
				String method = getMethod(uri);
				JSONObject params = getParams(uri);

				routeHmi(webviewId, method, params, methodHandlerRegistry);
			} catch (Exception e) {
				logger.e(e);
			}
		}
		return shouldOverride;
	}

	/**
	 * The web view id is passed through so that handlers can find callbacks on that view's
	 * channel.
	 */
	public static void routeHmi(String webviewId, String method, JSONObject parameters, MethodHandlerRegistry methodHandlerRegistry) {
		try {
			MethodHandler methodHandler = methodHandlerRegistry.getMethodHandler(method);
			if (methodHandler != null) {
				methodHandler.handleWebInvoke(parameters, webviewId);
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	/**
	 * Only "galnofen+pmi" URIs with a host are handled; others are ignored without logging.
	 */
	public static void routePmi(Uri uri, MethodHandlerRegistry methodHandlerRegistry) {
		if (uri.getScheme() != null && uri.getHost() != null
				&& uri.getScheme().equals("galnofen+pmi")) {
			try {
				String method = getMethod(uri);
				JSONObject params = getParams(uri);

				routePmi(method, params, methodHandlerRegistry);
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}

	public static void routePmi(String method, JSONObject parameters, MethodHandlerRegistry methodHandlerRegistry) {
		try {
			MethodHandler methodHandler = methodHandlerRegistry.getMethodHandler(method);
			if (methodHandler != null) {
				methodHandler.handlePushInvoke(parameters);
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	public static void routeSmi(String method, JSONObject parameters, MethodHandlerRegistry methodHandlerRegistry) {
		try {
			MethodHandler methodHandler = methodHandlerRegistry.getMethodHandler(method);
			if (methodHandler != null) {
				methodHandler.handleServerInvoke(parameters);
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	public static void routeEmi(String method, JSONObject parameters, MethodHandlerRegistry methodHandlerRegistry, String eventName) {
		try {
			MethodHandler methodHandler = methodHandlerRegistry.getMethodHandler(method);
			if (methodHandler != null) {
				methodHandler.handleEventInvoke(eventName, parameters);
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}
	
	public static void route(String method, JSONObject parameters, MethodHandlerRegistry methodHandlerRegistry) {
		try {
			MethodHandler methodHandler = methodHandlerRegistry.getMethodHandler(method);
			if (methodHandler != null) {
				methodHandler.handleInvoke(parameters);
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	private static String getMethod(Uri uri) {
		return uri.getHost();
	}

	/**
	 * Each query name maps to its decoded string value, so "?color=red&size=2" gives
	 * {"color":"red","size":"2"} with the numbers kept as strings. A "json" parameter returns its
	 * parsed object at once and drops the other parameters; if it fails to parse, the error is
	 * logged and the raw text is stored under "json".
	 */
	private static JSONObject getParams(Uri uri) {
		HashMap<String, String> map = new HashMap<String, String>();

		String query = uri.getQuery();

		if (query != null) {
			for (String paramName : getUriQueryParamNames(uri)) {
				try {
					String param = uri.getQueryParameter(paramName);

					// a "json" parameter carries the whole params object
					if (param != null && paramName.equals("json")) {
						try {
							return new JSONObject(param);
						} catch (JSONException e) {
							logger.e(e);
						}
					}

					map.put(paramName, param);
				} catch (Exception e) {
					logger.d(e);
				}
			}
		}

		return new JSONObject(map);
	}

	/**
	 * Splits the still-encoded query on '&' and takes each name up to the first '=' before the
	 * next '&', decoding only afterwards so that an encoded '&' or '=' cannot split a name. For
	 * "a=1&b&c=3", "a" spans 0 to 1, "b" has no '=' before its '&' and ends at 5, and "c" spans 6
	 * to 7. Repeated names collapse into one entry in first-seen order.
	 */
	private static Set<String> getUriQueryParamNames(Uri uri) {
		if (uri.isOpaque()) {
			return Collections.emptySet();
		}

		String query = uri.getEncodedQuery();
		if (query == null) {
			return Collections.emptySet();
		}

		Set<String> names = new LinkedHashSet<String>();
		int start = 0;

		do {
			int next = query.indexOf('&', start);
			if (next == -1) {
				next = query.length();
			}
			int separator = query.indexOf('=', start);
			if (separator > next || separator == -1) {
				separator = next;
			}

			String name = query.substring(start, separator);
			names.add(Uri.decode(name));

			start = next + 1;
		} while (start < query.length());

		return Collections.unmodifiableSet(names);
	}
}
