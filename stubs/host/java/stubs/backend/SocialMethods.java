// Stand-in for the Galnofen back end's social methods (Facebook token, TinyId, hades membership); not the real service.
package stubs.backend;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * setFb keeps the install's Facebook token and profile. tinyIdCreate maps a new short id to the
 * calling install; tinyIdFind looks one up (TINYID_ERROR when unknown). The hades methods keep the
 * app's members {id, identities[{provider,id}], profile} and each install's current member; an
 * unknown member or identity is a MEMBERSHIP_ERROR. Every member reply echoes the request's cargo.
 */
public final class SocialMethods {

	private static final Random RANDOM = new Random();

	private SocialMethods() {
	}

	public static void register(BackendServer server) {
		server.register("setFb", call -> {
			if (call.params.optString("fbtok").isEmpty())
				throw new BackendServer.Error("ILLEGAL_ARGUMENT", "fbtok", false);
			call.installState().put("fb", new JSONObject().put("fbtok", call.params.getString("fbtok"))
					.put("expires", call.params.optLong("expires")).put("profile", call.params.optJSONObject("profile")));
			return new JSONObject();
		});
		server.register("tinyIdCreate", call -> {
			JSONObject ids = child(call.appState(), "tinyIds");
			String tinyId;
			do {
				tinyId = Integer.toString(36 * 36 * 36 * 36 + RANDOM.nextInt(35 * 36 * 36 * 36 * 36), 36).toUpperCase();
			} while (ids.has(tinyId));
			call.installState(); // a TinyId belongs to a known install
			ids.put(tinyId, call.installId);
			return new JSONObject().put("tinyId", tinyId);
		});
		server.register("tinyIdFind", call -> {
			String tinyId = call.params.optString("tinyId");
			if (!child(call.appState(), "tinyIds").has(tinyId))
				throw new BackendServer.Error("TINYID_ERROR", "TINYID_NOT_FOUND", false);
			return new JSONObject().put("tinyId", tinyId);
		});
		server.register("hadesFindMember", call -> reply(call, call.params.has("id") ? member(call, call.params.getString("id"))
				: owner(call, call.params.getJSONObject("identity"), true)));
		server.register("hadesCreateMember", call -> reply(call, create(call, null)));
		server.register("hadesFindOrCreateMember", call -> {
			JSONObject identity = call.params.getJSONObject("identity");
			JSONObject member = owner(call, identity, false);
			return reply(call, member != null ? member : create(call, identity));
		});
		server.register("hadesLinkIdentity", call -> {
			JSONObject member = member(call, call.params.getString("id")), identity = call.params.getJSONObject("identity");
			JSONObject owner = owner(call, identity, false);
			if (owner != null && owner != member)
				throw new BackendServer.Error("MEMBERSHIP_ERROR", "IDENTITY_IN_USE", false);
			if (owner == null)
				member.getJSONArray("identities").put(identity);
			return reply(call, member);
		});
		server.register("hadesUnlinkIdentity", call -> {
			JSONObject member = member(call, call.params.getString("id"));
			JSONArray identities = member.getJSONArray("identities");
			int at = indexOf(identities, call.params.getJSONObject("identity"));
			if (at < 0)
				throw new BackendServer.Error("MEMBERSHIP_ERROR", "IDENTITY_NOT_LINKED", false);
			identities.remove(at);
			return reply(call, member);
		});
		server.register("hadesGetProfile", call -> profile(call, member(call, call.params.getString("id"))));
		server.register("hadesSetProfile", call -> {
			JSONObject member = member(call, call.params.getString("id"));
			member.put("profile", call.params.getJSONObject("profile"));
			return profile(call, member);
		});
		server.register("hadesSetCurrentMember", call -> {
			member(call, call.params.getString("id"));
			call.installState().put("currentMember", new JSONObject().put("id", call.params.getString("id"))
					.put("expiry", call.params.optLong("expiry")));
			return new JSONObject();
		});
		server.register("hadesUnsetCurrentMember", call -> {
			call.installState().remove("currentMember");
			return new JSONObject();
		});
	}

	private static JSONObject child(JSONObject parent, String key) throws Exception {
		if (!parent.has(key))
			parent.put(key, new JSONObject());
		return parent.getJSONObject(key);
	}

	private static JSONObject member(BackendServer.Call call, String id) throws Exception {
		JSONObject member = child(call.appState(), "members").optJSONObject(id);
		if (member == null)
			throw new BackendServer.Error("MEMBERSHIP_ERROR", "MEMBER_NOT_FOUND", false);
		return member;
	}

	/** The member an identity is linked to; null, or an error when required. */
	private static JSONObject owner(BackendServer.Call call, JSONObject identity, boolean required) throws Exception {
		JSONObject members = child(call.appState(), "members");
		for (Iterator<String> it = members.keys(); it.hasNext();) {
			JSONObject member = members.getJSONObject(it.next());
			if (indexOf(member.getJSONArray("identities"), identity) >= 0)
				return member;
		}
		if (required)
			throw new BackendServer.Error("MEMBERSHIP_ERROR", "MEMBER_NOT_FOUND", false);
		return null;
	}

	private static int indexOf(JSONArray identities, JSONObject identity) {
		for (int i = 0; i < identities.length(); i++) {
			JSONObject linked = identities.optJSONObject(i);
			if (linked.optString("provider").equals(identity.optString("provider")) && linked.optString("id").equals(identity.optString("id")))
				return i;
		}
		return -1;
	}

	private static JSONObject create(BackendServer.Call call, JSONObject identity) throws Exception {
		JSONObject members = child(call.appState(), "members");
		String id = "m" + (members.length() + 1);
		JSONObject member = new JSONObject().put("id", id).put("identities", new JSONArray())
				.put("profile", call.params.has("profile") ? call.params.getJSONObject("profile") : new JSONObject());
		if (identity != null)
			member.getJSONArray("identities").put(identity);
		members.put(id, member);
		return member;
	}

	private static JSONObject reply(BackendServer.Call call, JSONObject member) throws Exception {
		JSONObject params = new JSONObject().put("id", member.getString("id"))
				.put("identities", new JSONArray(member.getJSONArray("identities").toString()));
		return call.params.has("cargo") ? params.put("cargo", call.params.get("cargo")) : params;
	}

	private static JSONObject profile(BackendServer.Call call, JSONObject member) throws Exception {
		JSONObject params = new JSONObject().put("id", member.getString("id"))
				.put("profile", new JSONObject(member.getJSONObject("profile").toString()));
		return call.params.has("cargo") ? params.put("cargo", call.params.get("cargo")) : params;
	}
}
