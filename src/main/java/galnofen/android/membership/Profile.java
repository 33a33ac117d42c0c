/*
 * Wraps a mutable JSONObject of member profile fields. Name, gender and age sit at the top level,
 * and free-form key/value pairs sit in a nested "data" object. toJson returns the wrapped object
 * itself, not a copy, so changes to it show through the Profile.
 */
package galnofen.android.membership;

import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONException;
import org.json.JSONObject;

@AsurClass(iosName="GalnofenMemberProfile")
public class Profile {

	private static final Logger log = new Logger(Profile.class);

	private JSONObject profile;
	

	public Profile() {
		profile = new JSONObject();
	}

	/**
	 * A null argument gets an empty object, so the getters never work on null.
	 */
	public Profile(JSONObject profile) {
		if (profile != null) {
			this.profile = profile;
		} else {
			this.profile = new JSONObject();
		}
	}

	public String getName() {
		// optString returns an empty string when the key is absent, as do the other getters.
		return profile.optString("name");
	}

	public void setName(String name) {
		try {
			profile.put("name", name);
		} catch (JSONException e) {
			log.d(e);
		}
	}

	public String getGender() {
		return profile.optString("gender");
	}

	public void setGender(String gender) {
		try {
			profile.put("gender", gender);
		} catch (JSONException e) {
			log.d(e);
		}
	}

	public String getAge() {
		return profile.optString("age");
	}

	public void setAge(String age) {
		try {
			profile.put("age", age);
		} catch (JSONException e) {
			log.d(e);
		}
	}

	public String get(String key) {
		// Reads the key from inside the nested "data" object, not from the top level.
		return JsonHelper.traverse(profile, "data", key).asString();
	}

	public void set(String key, String value) {
		try {
			// Creates "data" on first use; the put below stores it on the profile, which a new
			// object needs.
			JSONObject data = profile.optJSONObject("data");
			if (data == null) {
				data = new JSONObject();
			}
			data.put(key, value);
			profile.put("data", data);
		} catch (JSONException e) {
			log.d(e);
		}
	}

	public JSONObject toJson() {
		return profile;
	}
}
