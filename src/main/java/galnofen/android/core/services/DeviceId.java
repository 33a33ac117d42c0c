/*
 * Holds a device's identifiers and serialises them to JSON. The install id is the only one it
 * derives itself: it is looked up lazily in the Store, then in a legacy INSTALLATION file, then
 * generated, and finally saved and cached. The other identifiers are plain fields filled by
 * callers through setters. getJson snapshots them into a JSONObject on its first call and keeps
 * returning that cached object, so later setter calls are not reflected in it.
 */
package galnofen.android.core.services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.UUID;

import galnofen.android.core.GalnofenContext;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@AsurClass
public class DeviceId {
    private static Logger log = new Logger(DeviceId.class);

    private Store store;
    private String prefKey;
    private String installId;
    private String googleAdId;

    /**
     * Written to the JSON only alongside a non-null googleAdId.
     */
    private boolean googleAdIdTrack;
    
    private String teleponyId;
    private String androidId;
    private String macAddress;
    private String odin1;
    private String openUdid;

    private GalnofenContext context;

    /**
     * Cached by getJson on first use and never rebuilt.
     */
    private JSONObject json;

    public DeviceId(Store store, GalnofenContext context) {
        this.store = store;

        this.context = context;
    }
    
    /**
     * Store key for the install id, fixed to installId and logged at info level only on first use.
     */
    private String getPrefKey() {
        if (this.prefKey == null) {
            this.prefKey = "installId";
            log.i(prefKey);
        }
        return this.prefKey;
    }
    
    /**
     * Resolution order is store, then INSTALLATION file, then a new random id; an id found outside
     * the store is saved so that later runs read it from the store.
     */
    public String getInstallId() {
        if (this.installId == null) {
            String installId = null;
            // If store.get throws, the field stays null and the next call retries; if save throws,
            // the found or generated id is still cached for this instance but not persisted.
            try {
                installId = (String) this.store.get(this.getPrefKey(), this);
                if (installId == null) {
                    installId = this.readInstallIdFromFile();
                    if (installId == null) {
                        // A UUID without hyphens: 32 lowercase hex characters.
                        installId = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                    }
                    this.store.save(this.getPrefKey(), installId, this);
                }
            } catch (Exception e) {
                log.d(e);
            }
            this.installId = installId;
        }
        return this.installId;
    }
    
    /**
     * Returns null when the file is absent, empty or lacks an installId key, or when its JSON does
     * not parse.
     */
    private String readInstallIdFromFile() {
        File installation = new File(this.context.getContext().getFilesDir(), "INSTALLATION");
        try {
            log.d("searching for old installation file %s", installation.getCanonicalPath());
        } catch (IOException e) {
            log.d(e);
        }

        if (installation.exists()) {
            byte[] data = null;
            RandomAccessFile f = null;
            try {
                 f = new RandomAccessFile(installation, "r");
                 // Reads the whole file, with its length cast to int.
                 data = new byte[(int) f.length()];
                 f.readFully(data);
            } catch (FileNotFoundException e) {
                log.d(e);
            } catch (IOException e) {
                log.d(e);
            }
            finally {
                if (f != null) {
                       try {
                            f.close();
                       } catch (IOException e) {
                            log.d(e);
                       }
                }
            }
            
            
            if (data != null) {
                // The bytes decode with the platform default charset, and only the first JSON
                // value is read.
                JSONTokener tokener = new JSONTokener(new String(data));
                try {
                    JSONObject jo = null;
                    if (tokener.more()) {
                        // A top-level value that is not an object throws ClassCastException, which
                        // is not caught here since only JSONException is; the catch in
                        // getInstallId then absorbs it.
                        jo = (JSONObject) tokener.nextValue();
                    }
                    if(jo != null) {
                        return jo.getString("installId");
                    }
                } catch (JSONException ex) {
                    log.e("Error parsing INSTALLATION file", ex);
                }
            }
        }
        
        return null;
    }
    
    
    public String getTeleponyDeviceId() {
        return this.teleponyId;
    }
    
    public String getOdin1() {
        return this.odin1;
    }
    
    public String getOpenUdid() {
        return this.openUdid;
    }
    

    /**
     * Not cached: asks the context on every call.
     */
    public String getSerialNo() {
        return this.context.getSerialNo();
    }

    public String getAndroidId() {
        return this.androidId;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public String getGoogleAdId() {
        return this.googleAdId;
    }
    
    public void setGoogleAdId(final String googleAdId) {
        this.googleAdId = googleAdId;
    }

    public boolean isGoogleAdIdTrack() {
        return this.googleAdIdTrack;
    }

    
    public void setGoogleAdIdTrack(final boolean googleAdIdTrack) {
        this.googleAdIdTrack = googleAdIdTrack;
    }

    /**
     * Built once through an anonymous HashMap subclass whose initializer fills the entries;
     * installId and deviceId both carry the install id, and the optional ids appear only when
     * non-null.
     */
    public JSONObject getJson() {
        if (this.json == null) {
            this.json = new JSONObject(new HashMap<String, Object>() {
                {
                    put("installId", getInstallId());
                    put("deviceId", getInstallId());
                    if (getAndroidId() != null) {
                        put("androidId", getAndroidId());
                    }
                    if (getTeleponyDeviceId() != null) {
                        put("phoneId", getTeleponyDeviceId());
                    }
                    if (getOdin1() != null) {
                        put("odin1", getOdin1());
                    }
                    if (getOpenUdid() != null) {
                        put("openUdid", getOpenUdid());
                    }
                    
                    if (getGoogleAdId() != null) {
                        put("googleAdId", getGoogleAdId());
                        put("googleAdIdTrack", isGoogleAdIdTrack());
                    }
                    
                    if (getMacAddress() != null) {
                        put("mac", getMacAddress());
                    }
                }
            });
        }
        return this.json;
    }
    
    public void setAndroidId(final String androidId) {
        this.androidId = androidId;
    }
    

    public void setTeleponyId(final String teleponyId) {
        this.teleponyId = teleponyId;
    }

    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }

    
    public void setOpenUdid(final String openUdid) {
        this.openUdid = openUdid;
    }
    
    public void setOdin1(final String odin1) {
        this.odin1 = odin1;
    }

    /**
     * Fixed values: empty strings from getIDFA and getIDFV, and 0 from getIDFATrack.
     */
    public String getIDFA() {
        return "";
    }

    public int getIDFATrack() {
        return 0;
    }

    public String getIDFV() {
        return "";
    }

}
