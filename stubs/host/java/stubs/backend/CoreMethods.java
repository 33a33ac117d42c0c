// Stand-in for the Galnofen back end's core methods (envars, messages, opt-out, install referrer, app version, downloads, app state); not the real service.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getEnvars, readMessages, optOut, setInstallReferrer, getDownloadFiles; and, on init, a
 * checkAppVersion result for an app older than the data's "latestVersion" and a setAppState
 * restore of the app's stored "appState" for a new install. The files of "files" ({name, size})
 * are served over http by a file server of this process (a .png name gives a size x size image).
 */
public final class CoreMethods {

	private static HttpServer files;

	private CoreMethods() {
	}

	public static void register(BackendServer server, BackendServer.Method init) {
		server.register("init", call -> {
			JSONObject params = init.handle(call);
			JSONObject latest = call.app.optJSONObject("latestVersion");
			JSONObject app = call.header == null ? null : call.header.optJSONObject("app");
			if (latest != null && app != null && app.optInt("verCode") < latest.getInt("verCode"))
				call.push(result("checkAppVersion", new JSONObject().put("appStoreUrl", latest.getString("appStoreUrl"))
						.put("critical", latest.optBoolean("critical"))));
			JSONObject state = call.appState().optJSONObject("appState");
			for (Iterator<String> it = state == null || !call.params.has("newInstall") ? null : state.keys(); it != null && it.hasNext();) {
				String owner = it.next();
				call.push(result("setAppState", new JSONObject().put("owner", owner).put("replace", true)
						.put("appState", new JSONObject().put("data", state.getJSONObject(owner)))));
			}
			return params;
		});
		server.register("getEnvars", CoreMethods::getEnvars);
		server.register("readMessages", call -> {
			JSONObject install = call.installState();
			JSONArray read = install.optJSONArray("messagesRead");
			if (read == null)
				install.put("messagesRead", read = new JSONArray());
			JSONArray queued = call.app.optJSONArray("messages"), out = new JSONArray();
			for (int i = 0; queued != null && i < queued.length(); i++) {
				JSONObject message = queued.getJSONObject(i);
				boolean seen = false;
				for (int j = 0; j < read.length(); j++)
					seen |= read.getString(j).equals(message.getString("id"));
				if (!seen) {
					out.put(message);
					read.put(message.getString("id"));
				}
			}
			return new JSONObject().put("messages", out);
		});
		server.register("optOut", call -> {
			JSONObject flags = new JSONObject();
			for (String key : new String[] { "adTracking", "usageTracking", "locationTracking" }) {
				if (!(call.params.opt(key) instanceof Boolean))
					throw new BackendServer.Error("INVALID_ARGUMENT", key, false);
				flags.put(key, call.params.getBoolean(key));
			}
			call.installState().put("optOut", flags);
			call.result.put("ts", call.params.optLong("ts")); // the SDK matches the reply on "ts" at the root
			return flags;
		});
		server.register("setInstallReferrer", call -> {
			if (call.params.optString("referrer").isEmpty())
				throw new BackendServer.Error("INVALID_ARGUMENT", "referrer", false);
			call.installState().put("referrer", call.params.getString("referrer"));
			return new JSONObject();
		});
		server.register("getDownloadFiles", call -> {
			JSONArray listed = call.app.optJSONArray("files"), out = new JSONArray();
			for (int i = 0; listed != null && i < listed.length(); i++) {
				String name = listed.getJSONObject(i).getString("name");
				int size = listed.getJSONObject(i).getInt("size");
				out.put(new JSONObject().put("name", name).put("url", fileUrl(name, size))
						.put("checksum", String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(content(name, size))))));
			}
			return new JSONObject().put("files", out);
		});
	}

	/**
	 * Full envars the first time and when the "galnofen" part changed; otherwise "updates" that set
	 * or unset the plugin entries that changed since the install's last envars, with fingerprints.
	 */
	private static JSONObject getEnvars(BackendServer.Call call) throws Exception {
		JSONObject install = call.installState();
		JSONObject now = new JSONObject(call.app.optJSONObject("envars") == null ? "{}" : call.app.getJSONObject("envars").toString());
		JSONObject had = install.optJSONObject("envars");
		JSONObject params = new JSONObject();
		JSONArray updates = new JSONArray();
		boolean full = had == null || !String.valueOf(had.opt("galnofen")).equals(String.valueOf(now.opt("galnofen")));
		for (Iterator<String> it = now.keys(); !full && it.hasNext();) {
			String key = it.next();
			if (!String.valueOf(now.get(key)).equals(String.valueOf(had.opt(key))))
				if (now.optJSONObject(key) == null)
					full = true;
				else
					updates.put(new JSONObject().put("ops", "setPlugin").put("path", key).put("params", now.get(key)));
		}
		for (Iterator<String> it = full ? null : had.keys(); it != null && it.hasNext();) {
			String key = it.next();
			if (!now.has(key))
				updates.put(new JSONObject().put("ops", "unsetPlugin").put("path", key).put("params", new JSONObject()));
		}
		if (full)
			params.put("envars", now);
		else
			params.put("updates", updates);
		JSONObject fp = new JSONObject().put("new", new JSONObject().put("envars", fingerprint(now)));
		if (had != null)
			fp.put("old", new JSONObject().put("envars", fingerprint(had)));
		install.put("envars", now);
		return params.put("envarsFp", fp);
	}

	private static String fingerprint(JSONObject envars) throws Exception {
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(envars.toString().getBytes("UTF-8"))));
	}

	private static JSONObject result(String method, JSONObject params) throws Exception {
		return new JSONObject().put("method", method).put("params", params);
	}

	// ---- the file server ----

	/** The http URL at which the file server serves that file. */
	public static synchronized String fileUrl(String name, int size) throws Exception {
		if (files == null) {
			files = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			files.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-files");
				t.setDaemon(true);
				return t;
			}));
			files.createContext("/files/", CoreMethods::serve);
			files.start();
		}
		return "http://127.0.0.1:" + files.getAddress().getPort() + "/files/" + size + "/" + name;
	}

	/** GET /files/size/name, whole or from a "Range: bytes=N-" offset. */
	private static void serve(HttpExchange ex) {
		try (ex) {
			String[] path = ex.getRequestURI().getPath().split("/", 4);
			byte[] body = content(path[3], Integer.parseInt(path[2]));
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
			if (from > 0)
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body, from, body.length - from);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] content(String name, int size) throws Exception {
		if (name.endsWith(".png")) {
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, name.hashCode());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		}
		byte[] body = new byte[size];
		for (int i = 0; i < size; i++)
			body[i] = (byte) (i * 31 + name.hashCode());
		return body;
	}
}
