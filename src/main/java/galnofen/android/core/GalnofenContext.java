/*
 * Gathers what the SDK knows about the host app and device: the Android Context, the
 * Configuration, a DeviceId, extra API parameters and headers, the install timestamp, an
 * authorization flag and a geo-IP location. Most getters read live from Context, PackageManager,
 * Build or Locale on each call, while metadata is cached after its first read. toJson combines
 * app, locale, user and agent data plus the extra headers into the payload for web API calls, and
 * getDeviceJson describes hardware, build and /proc info. checkNewInstall must run before
 * getNewInstallTs returns anything but 0.
 */
package galnofen.android.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.Constants;
import galnofen.android.GeoIPLocation;
import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.configuration.GalnofenConfiguration;
import galnofen.android.core.services.DeviceId;
import galnofen.android.core.services.NetworkStatusHandler;
import galnofen.android.core.services.Store;
import galnofen.android.network.NetworkStatus;
import galnofen.android.util.ApplicationMetadataHelper;
import galnofen.android.util.DeviceInfo;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GalnofenContext {
    private static final Logger log = new Logger(GalnofenContext.class);
    private final AtomicBoolean isGooglePlayServiceSupported = new AtomicBoolean(true); // assume by default, it
                                                                                        // is supported
    private final DeviceId deviceId;
    private Constants.AppStatus appStatus = null;
    private AtomicReference<String> extraApiParams = new AtomicReference<String>();
    /**
     * Store key under which the first-seen install time is kept as a seconds string.
     */
    private String KEY_INSTALLED = "newInstall";
    private JSONObject extraApiHeaders;
    private Bundle metadata;
    /**
     * Starts as an empty GeoIPLocation, so getGeoIPLocation is non-null unless setGeoIPLocation is
     * given null.
     */
    private GeoIPLocation geoIPLocation = new GeoIPLocation();
    private final Context context;
    private final Configuration configuration;

    /**
     * Seconds since the epoch, 0 until checkNewInstall runs.
     */
    private long newInstallTs;

    /**
     * True from construction until deauthorizeApp; nothing here sets it back.
     */
    private boolean isApplicationAuthorized;

    public void setGooglePlayServiceSupported(boolean status) {
        isGooglePlayServiceSupported.set(status);
    }

    public boolean isGooglePlayServiceSupported() {
        return isGooglePlayServiceSupported.get();
    }

    public String getExtraApiParams() {
        return extraApiParams.get();
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    public Context getContext() {
        return this.context;
    }

    public Bundle getMetadata() {
        // Read from the application metadata once and cached; a null result is fetched again on
        // the next call.
        if (metadata == null) {
            metadata = ApplicationMetadataHelper.getMetadata(getContext());
        }
        return metadata;
    }

    public GalnofenContext(Context context, Configuration configuration)
            throws GalnofenException {
        this.context = context;
        this.configuration = configuration;

        // A null configuration is only logged, not thrown; getApiKey, getBundleConfiguration and
        // getExtraApiParams then give null, and the headers become an empty object.
        if (configuration == null) {
            log.e(new GalnofenException("Failed to initiailized Context with empty Configuration"));
        }

        // DeviceId and its Store receive this before extraApiHeaders and the authorization flag
        // are set, so during their construction those fields are still null and false.
        this.deviceId = new DeviceId(new Store(this), this);

        // Headers default to an empty object, replaced only when the configured extra params parse
        // as JSON; a parse failure is logged and leaves them empty.
        JSONObject json = new JSONObject();

        if (configuration != null
                && configuration.getExtraApiParams() != null) {
            String extraApiParams = configuration.getExtraApiParams();
            // The raw string is kept as-is for getExtraApiParams even if it is not valid JSON.
            this.extraApiParams.set(extraApiParams);
            if (extraApiParams != null) {
                try {
                    json = new JSONObject(extraApiParams);
                } catch (Exception e) {
                    log.d(e);
                }
            }
        }

        setExtraApiHeaders(json);
        this.isApplicationAuthorized = true;
    }

    public GalnofenContext(Context context) throws GalnofenException {
        this(context, new GalnofenConfiguration(context).getConfiguration());
    }

    public String getBundleConfiguration() {
        // Null with a null configuration, like getApiKey.
        return configuration != null ? configuration.getBundleConfiguration() : null;
    }

    public String getApiKey() {
        String apiKey = null;
        if (configuration != null && configuration.getApiKey() != null) {
            apiKey = configuration.getApiKey();
        }
        return apiKey;
    }

    public String getPackageName() {
        return getContext().getPackageName();
    }

    public int getPackageVersionCode() {
        // 0 is returned when the package cannot be found; getPackageVersionName returns null in
        // that case.
        int code = 0;
        try {
            PackageInfo pkgInfo = getContext().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            code = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            log.e("Failed to get Package Version");
        }
        return code;
    }

    public String getPackageVersionName() {
        String version = null;
        try {
            PackageInfo pkgInfo = getContext().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.e("Failed to get Package Version");
        }
        return version;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public Locale[] getAvaLocale() {
        return Locale.getAvailableLocales();
    }

    public String getOSCodename() {
        return Build.VERSION.CODENAME;
    }

    public int getOsApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getOSRelease() {
        return Build.VERSION.RELEASE;
    }

    public String getOSIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceScreenSize() {
        // "window" is the WINDOW_SERVICE name.
        WindowManager wm = (WindowManager) getContext().getSystemService("window");
        Display display = wm.getDefaultDisplay();
        String screenSize = "";
        // Before API 13 Display has no getSize, so the older width and height getters are used;
        // either way the result reads "widthxheight", e.g. 1080 by 1920 gives "1080x1920".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenSize = String.format("%dx%d", new Object[] {
                    Integer.valueOf(display.getWidth()), Integer.valueOf(display.getHeight()) });
        } else {
            Point size = new Point(0, 0);
            display.getSize(size);
            screenSize = String.format("%dx%d", new Object[] {
                    Integer.valueOf(size.x), Integer.valueOf(size.y) });
        }
        return screenSize;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getBuildId() {
        return Build.ID;
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public String getSerialNo() {
        // Build.SERIAL exists from API 9; older devices give null, which getDeviceJson then leaves
        // out.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Build.SERIAL : null;
    }

    public DeviceId getDeviceId() {
        return this.deviceId;
    }

    public boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public ApplicationInfo getApplicationInfo() {
        return getContext().getApplicationInfo();
    }

    public void deauthorizeApp() {
        this.isApplicationAuthorized = false;
    }

    public boolean isApplicationAuthorized() {
        return this.isApplicationAuthorized;
    }

    /**
     * Unlike the version getters, this returns null rather than a default when the package is not
     * found.
     */
    public PackageInfo getPackageInfo(int flags) {
        try {
            return getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public NetworkStatus getNetworkStatus() {
        // A new handler is made per call and update is called on the status before it is returned.
        NetworkStatusHandler statusHandler = new NetworkStatusHandler(
                this.context.getApplicationContext());
        NetworkStatus status = statusHandler.getNetworkStatus();
        status.update();
        return status;
    }

    public boolean isOnline() {
        return getNetworkStatus().isOnline();
    }

    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) this.context.getSystemService("power");

        return pm.isScreenOn();
    }

    public void checkNewInstall(Store store) {
        // A missing key marks the first run; the current time is saved then and read back
        // unchanged on later runs. Example: 5,900 ms converts to 5 seconds, since toSeconds
        // truncates, and is stored as "5".
        if (store.get(this.KEY_INSTALLED, this) == null) {
            // this is a new install
            this.newInstallTs = TimeUnit.MILLISECONDS.toSeconds(new Date()
                    .getTime()); //convert current time from milisecond to second
            store.save(this.KEY_INSTALLED, this.newInstallTs + "", this);
        } else {
            // The stored value must be a decimal string, as written above, or Long.parseLong
            // throws NumberFormatException.
            this.newInstallTs = Long.parseLong((String) store.get(this.KEY_INSTALLED, this));
        }
    }

    public long getNewInstallTs() {
        return this.newInstallTs;
    }

    /**
     * Gets GalnofenContext parameters as a JSON payload to be used for web API
     * call
     * 
     * @return JSONObject
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // app
            JSONObject app = new JSONObject();
            app.put("packageName", getPackageName());
            app.put("ver", getPackageVersionName());
            app.put("verCode", getPackageVersionCode());

            // Status comes from global state and is left out when none is set.
            if (getAppStatus() != null) {
                app.put("status", getAppStatus().toString());
            }

            json.put("app", app);

            // locale
            JSONObject locale = new JSONObject();
            locale.put("lang", Locale.getDefault().getLanguage());
            locale.put("country", Locale.getDefault().getCountry());
            locale.put("timeZone", TimeZone.getDefault().getID());

            json.put("locale", locale);

            // user
            json.put("user", getDeviceId().getJson());

            // agent
            JSONObject agent = new JSONObject();
            agent.put("name", "galnofen");
            agent.put("platform", "android");
            agent.put("ver", "4.4.1");

            json.put("agent", agent);

            // extra api headers
            if (extraApiHeaders != null && extraApiHeaders.length() > 0) {
                json = JsonHelper.mergeJSONObject(json, extraApiHeaders);
            }

        } catch (JSONException e) {
            // A JSONException ends building early, and the object built so far is still returned.
            log.d(e);
        }

        return json;
    }

    public JSONObject getDeviceJson() {
        JSONObject deviceJson = new JSONObject();

        try {
            deviceJson.put("manuf", getDeviceManufacturer());
            deviceJson.put("model", getDeviceModel());
            deviceJson.put("product", getProduct());
            deviceJson.put("osName", getOSCodename());
            deviceJson.put("osVer", getOSRelease());
            deviceJson.put("screenSize", getDeviceScreenSize());

            // An anonymous JSONObject subclass fills itself in its instance initializer; a
            // JSONException thrown there reaches the outer catch and leaves "build" out.
            JSONObject build = new JSONObject() {
                {
                    put("id", getBuildId());

                    byte[] fingerPrint;

                    // The fingerprint is Base64-encoded URL-safe without line breaks; where
                    // android.util.Base64 is absent (NoClassDefFoundError) util.Base64 is used
                    // instead.
                    try {
                        fingerPrint = Base64.encode(getFingerprint().getBytes(),
                                Base64.URL_SAFE | Base64.NO_WRAP);
                    } catch (NoClassDefFoundError e) {
                        fingerPrint = util.Base64.encodeToByte(getFingerprint().getBytes(), false);
                    }

                    put("fingerprint", new String(fingerPrint));

                    if (getSerialNo() != null) {
                        put("serialNo", getSerialNo());
                    }
                }
            };

            deviceJson.put("build", build);

            try {
                // putOpt skips a null value, and each /proc read has its own try so one failing
                // does not drop the other.
                deviceJson.putOpt("meminfo",
                        DeviceInfo.getDeviceInfoFromFile("/proc/meminfo"));
            } catch (JSONException e) {
                log.d(e);
            }

            try {
                deviceJson.putOpt("cpuinfo",
                        DeviceInfo.getDeviceInfoFromFile("/proc/cpuinfo"));
            } catch (JSONException e) {
                log.d(e);
            }

        } catch (JSONException e) {
            log.d(e);
        }

        return deviceJson;
    }

    /**
     * Read from global Galnofen state, not stored in this object.
     */
    public Constants.AppStatus getAppStatus() {
        return Galnofen.getAppStatus();
    }

    public JSONObject getExtraApiHeaders() {
        return extraApiHeaders;
    }

    /**
     * Replaces the headers toJson merges; a null or empty object means none are merged.
     */
    public void setExtraApiHeaders(JSONObject extraApiHeaders) {
        this.extraApiHeaders = extraApiHeaders;
    }

    public void setGeoIPLocation(GeoIPLocation loc) {
        this.geoIPLocation = loc;
    }

    public GeoIPLocation getGeoIPLocation() {
        return this.geoIPLocation;
    }
}
