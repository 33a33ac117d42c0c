/*
 * Holds an immutable provider-name and id pair for a member identity. Two identities are equal
 * when both fields match. It converts to and from JSON with "provider" and "id" keys, and parse
 * builds a list from a response's "identities" array.
 */
package galnofen.android.membership;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import galnofen.android.util.GalnofenUtil;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AsurClass(iosName="GalnofenMemberIdentity")
public class Identity implements Serializable {
	
	@AsurClass(iosName="GalnofenMemberIdentityProvider")
	public static enum Provider {
		GooglePlus {
			public String toString() {
				return "googleplus";
			}
		} ,
		
		Facebook {
			public String toString() {	
				return "facebook";
			}
		} ,
		
		TinyId {
			public String toString() {
				return "tinyid";
			}
		},
		
		SinaWeibo {
			public String toString() {
				return "sinaweibo";
			}
		}
		;
	}
	
	private final String provider;
	private final String id;

	public Identity(JSONObject jsonObject) throws JSONException {
		// getString throws JSONException when either key is absent, so a partial object never
		// produces an Identity.
		this.provider = jsonObject.getString("provider");
		this.id = jsonObject.getString("id");
	}
	
	public Identity(String id, String provider) {
		this.id = id;
		this.provider = provider;
	}

	public Identity(String id, Provider provider) {
		this.id = id;
		this.provider = provider.toString();
	}

	public String getProvider() {
		return provider;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Identity identity = (Identity) o;
		// Assumes both fields are non-null. An Identity built through the string constructor with
		// a null id or provider throws NullPointerException here and in hashCode.
		return provider.equals(identity.provider) && id.equals(identity.id);
	}

	@Override
	public int hashCode() {
		int result = provider.hashCode();
		result = 31 * result + id.hashCode();
		return result;
	}

	public JSONObject toJson() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("provider", getProvider());
		map.put("id", getId());
		return new JSONObject(map);
	}

	public static ArrayList<Identity> parse(JSONObject json) throws JSONException {
		ArrayList<Identity> identities = new ArrayList<Identity>();
		// A missing "identities" key yields an empty list; an element that is not an object makes
		// getJSONObject throw and aborts the whole parse.
		JSONArray jIds = GalnofenUtil.getOrElse(json.optJSONArray("identities"), new JSONArray());
		for (int i = 0; i < jIds.length(); i++) {
			identities.add(new Identity(jIds.getJSONObject(i)));
		}
		return identities;
	}
}
