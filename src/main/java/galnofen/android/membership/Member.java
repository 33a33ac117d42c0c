/*
 * Holds a member id and an expiry time in milliseconds, compared against System.currentTimeMillis.
 * The expirySetted flag lets an expiry from JSON or resetExpiry take precedence over later
 * setExpiry calls. Equality and hash use only the id.
 */
package galnofen.android.membership;

import java.io.Serializable;

import galnofen.android.util.annotations.AsurClass;

import org.json.JSONException;
import org.json.JSONObject;

@AsurClass
public class Member implements Serializable {

	private final String id;
	/**
	 * With the -1 default, isExpired returns true until an expiry is set.
	 */
	private long expiry = -1;
	private boolean expirySetted = false;

	public Member(String id) {
		this.id = id;
	}

	public Member(JSONObject json) throws JSONException {
		id = json.getString("id");
		try {
			// A missing or non-numeric "expiry" leaves expiry at -1 and the flag false.
			this.expiry = json.getLong("expiry");
			this.expirySetted = true;
		} catch (JSONException e) {
			this.expirySetted = false;
		}
	}

	public String getId() {
		return id;
	}
	
	public void setExpiry(long expiry) {
		// Ignored once an explicit expiry exists; since it never sets the flag, repeated calls
		// keep overwriting each other.
		if (!expirySetted) {
			this.expiry = expiry;
		}
	}
	
	public void resetExpiry(long expiry) {
		this.expiry = expiry;
		this.expirySetted = true;
	}
	
	public long getExpiry() {
		return this.expiry;
	}
	
	public boolean isExpired() {
		long currentTime = System.currentTimeMillis();
		// An expiry equal to the current time already counts as expired.
		if (currentTime >= this.expiry) {
			return true;
		} else {
			return false;
		}
	}
	
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", getId());
		json.put("expiry", this.expiry);
		return json;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Member member = (Member) o;

		if (id != null ? !id.equals(member.id) : member.id != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

}
