/*
 * Holds country, city and region strings; each starts empty, and setGeoIPLocation refills all
 * three together from a JSON payload.
 */
package galnofen.android;

import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public class GeoIPLocation {
    
    private String country = "";
    private String city = "";
    private String region = "";
    
    public GeoIPLocation() {
        super();
    }
    
    /**
     * optString resets a missing key's field to empty rather than keeping the old value; a null
     * payload throws NullPointerException.
     */
    public void setGeoIPLocation(JSONObject apiLocalePayload) {
        this.country    = apiLocalePayload.optString("ipCountry", "");
        this.city       = apiLocalePayload.optString("ipCity", "");
        this.region     = apiLocalePayload.optString("ipRegion", "");
    }
    
    public String getCountry() {
        return country;
    }
    
    public String getCity() {
        return city;
    }
    
    public String getRegion() {
        return region;
    }
}
