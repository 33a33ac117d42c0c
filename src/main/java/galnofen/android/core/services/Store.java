/*
 * Loads every namespace file into an in-memory JSON cache during construction, then serves all
 * reads and writes from that cache under the instance lock. The encryptor is fixed first, because
 * loading and every later write choose plain or AES handling by its concrete class. Each mutating
 * call changes the cached namespace and, unless writeToDisk is false, rewrites that namespace's
 * whole file. When the store folder holds no files, entries are copied instead from a fixed list
 * of SharedPreferences, which are then cleared, and the cache is written out.
 */
package galnofen.android.core.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value store kept in memory as one JSON object per namespace, which is the caller's simple
 * class name. Each namespace is saved to its own file under files/galnofen/persistentStore, holding
 * a version and the namespace data, encrypted or plain according to the policy.
 */
public class Store implements Service {

    private Context context;

    public static final String ENCRYPTION_POLICY_AES = "AES";
    public static final String ENCRYPTION_POLICY_PLAIN = "PLAIN";
    private static final String GALNOFEN_FOLDER = "galnofen";
    private static final String GALNOFEN_STORE_FOLDER = "persistentStore";
    private static final String KEY_VERSION = "GalnofenStoreVersion";
    private static final String KEY_DATA = "GalnofenStoreData";
    /**
     * Written into every file; loadFromFile accepts only a file whose version equals this string,
     * and otherwise leaves that namespace out of the cache.
     */
    private static final String currentVersion = "1.0";

    /**
     * Maps each namespace name to its JSON object; reads are served only from here, so a file
     * changed on disk is seen only after updateFromFile.
     */
    private JSONObject cacheData;
    /**
     * Non-null once the constructor returns; its concrete class, not the policy string, decides
     * how writeToFile and loadFromFile encode the data.
     */
    private Encryptor encryptor;
    private String encryptionPolicy;
    private File persistStoreDir;

    /**
     * Read only by the migration, which copies each non-empty one into the cache and then clears
     * it.
     */
    private final String[] DEPRECATED_STORES = new String[] { "galnofen.android.core.services.InstallationTracker",
            "galnofen.android.core.services.DeviceId", "galnofen.android.core.services.Envars", "galnofen.android.plugins.VersionPlugin" };

    private Logger logger;

    public Store(Context context, Configuration configuration, String encryptionPolicy) throws GalnofenException {
        logger = new Logger(Store.class);

        this.context = context;
        cacheData = new JSONObject();

        // Built before load() runs, because decoding each stored file depends on which encryptor
        // is set.
        this.encryptor = this.getEncryptor(configuration, encryptionPolicy);
        this.encryptionPolicy = encryptionPolicy;
        if (this.encryptor == null) {
            throw new GalnofenException("Failed to create store with encrpytion policy \"" + encryptionPolicy + "\"");
        }

        // Fills the cache from disk, or migrates, before the object is handed back, so get works
        // right after construction.
        this.load();
    }

    public Store(GalnofenContext ctx) throws GalnofenException {
        this(ctx.getContext(), ctx.getConfiguration(), ENCRYPTION_POLICY_AES);
    }

    /**
     * Only "AES" and "PLAIN" are recognised. An AES setup failure is swallowed and yields null,
     * which the constructor turns into a GalnofenException. AES is keyed from the configuration's
     * API key.
     */
    private Encryptor getEncryptor(Configuration configuration, String encryptionPolicy) {
        Encryptor enc = null;
        try {
            if (encryptionPolicy.equals(ENCRYPTION_POLICY_AES)) {
                enc = new AESEncryptor(configuration.getApiKey());
            }
        }
        catch (GalnofenException e) {
        }

        if (encryptionPolicy.equals(ENCRYPTION_POLICY_PLAIN)) {
            enc = new PlainEncryptor();
        }

        return enc;
    }

    /**
     * @param obj
     *            object called store.get(key, this)
     */
    public synchronized <T> T get(String key, Object obj) {
        T ret = null;

        // A missing key gives null; a namespace not seen before is created empty and added to the
        // cache by getNamespaceData, even on a read.
        Object value = this.getNamespaceData(this.getClzName(obj)).opt(key);
        if (value == null) {
            ret = null;
        }
        else {
            // The cast is unchecked, so the type is checked only where the caller assigns the
            // result; values put by save are Strings, while values loaded from a file keep their
            // JSON types.
            ret = (T) value;
        }

        return ret;
    }

    public void remove(String key, Object obj) {
        this.remove(key, obj, true);
    }

    public void remove(String key, Object obj, boolean writeToDisk) {
        synchronized (this) {
            try {
                // Removing an absent key changes nothing in memory, yet the file is still
                // rewritten when writeToDisk is true.
                this.getNamespaceData(this.getClzName(obj)).remove(key);
                if (writeToDisk) {
                    this.writeToFile(this.getClzName(obj));
                }
            }
            catch (Exception e) {
                logger.w(e);
            }
        }
    }

    public List<String> getKeys(Object clzObj) {
        List<String> keys = new ArrayList<String>();
        try {
            // Checking has first means an unknown namespace yields an empty list without being
            // created in the cache.
            if (this.cacheData.has(this.getClzName(clzObj))) {
                synchronized (this) {
                    JSONObject jsonObject = this.getNamespaceData(this.getClzName(clzObj));
                    Iterator<String> itr = jsonObject.keys();
                    while (itr.hasNext()) {
                        keys.add(itr.next());
                    }
                }
            }
        }
        catch (Exception e) {
            logger.w(e);
        }

        return keys;
    }

    public void save(String key, String value, Object obj) {
        this.save(key, value, obj, true);
    }

    public void save(String key, String value, Class clz) {
        // Uses clz's own simple name, so passing SomeType.class files data in the same namespace
        // as an instance of SomeType, rather than in one named Class.
        this.save(key, value, clz.getSimpleName(), true);
    }

    public void save(Object obj) {
        synchronized (this) {
            // Persists whatever the cache holds for obj's namespace, which is how entries saved
            // with writeToDisk false reach the file.
            this.writeToFile(this.getClzName(obj));
        }
    }

    public void save(String key, String value, Object obj, boolean writeToDisk) {
        this.save(key, value, this.getClzName(obj), writeToDisk);
    }

    public void save(String key, String value, String namespace, boolean writeToDisk) {
        synchronized (this) {
            try {
                this.getNamespaceData(namespace).put(key, value);
                if (writeToDisk) {
                    this.writeToFile(namespace);
                }
            }
            catch (Exception e) {
                logger.w(e);
            }
        }
    }

    private synchronized void writeToDisk() {
        // Each namespace goes to its own file, and writeToFile logs its own failures, so one
        // failing namespace does not stop the rest.
        Iterator<String> itr = this.cacheData.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            this.writeToFile(key);
        }
    }

    /**
     * File layout is {"GalnofenStoreVersion":"1.0","GalnofenStoreData":<namespace JSON as a string,
     * or its ciphertext>}. Any failure is logged, not thrown.
     */
    private synchronized void writeToFile(String namespace) {
        try {
            JSONObject jsonObject = new JSONObject();
            String data = null;
            if (this.encryptor instanceof PlainEncryptor) {
                data = this.cacheData.optJSONObject(namespace).toString();
            }
            else if (this.encryptor instanceof AESEncryptor) {
                data = this.encryptor.encrypt(this.cacheData.optJSONObject(namespace).toString());
            }

            jsonObject.put(KEY_VERSION, currentVersion);
            jsonObject.put(KEY_DATA, data);

            // Bytes use the platform default charset, the same one loadFromFile decodes with. The
            // file is opened only once the data is built, and closed whatever the write does.
            try (FileOutputStream fileOutputStream = this.getStoreFileOutputStream(namespace)) {
                fileOutputStream.write(jsonObject.toString().getBytes());
            }
        }
        catch (Exception e) {
            logger.w(e);
        }
    }

    /**
     * Replaces one namespace in the cache with the file's contents; a missing or unreadable file,
     * a version mismatch or a decrypt failure leaves the cached namespace as it was.
     */
    private synchronized void loadFromFile(String clzName) {
        try {
            File file = new File(this.getPersistStoreDir(), clzName);

            FileInputStream inputStream = this.getFileInputStream(file);
            byte buffer[] = new byte[inputStream.available()];
            while (inputStream.read(buffer) > 0)
                ;
            inputStream.close();
            String content = new String(buffer);
            JSONObject jsonObject = new JSONObject(content);

            String version = jsonObject.optString(KEY_VERSION, null);
            // A file with a different version is skipped without a log; one lacking the version
            // field ends in the catch below instead.
            if (version.equals(currentVersion)) {
                String data = null;

                if (this.encryptor instanceof PlainEncryptor) {
                    data = jsonObject.optString(KEY_DATA);
                }
                else if (this.encryptor instanceof AESEncryptor) {
                    String encryptedData = jsonObject.optString(KEY_DATA);
                    data = this.encryptor.decrypt(encryptedData);
                }

                // When data is null the cache is left unchanged, for example with an encryptor
                // that is neither of the two classes.
                if (data != null) {
                    this.cacheData.put(clzName, new JSONObject(data));
                }
            }
        }
        catch (Exception e) {
            logger.w("failed to load file for class:%s in mode:%s", clzName, this.encryptionPolicy);
        }
    }

    private synchronized void load() {
        // The file names in the store folder are the namespaces, because writeToFile names each
        // file after its namespace.
        String[] namespaces = this.getPersistStoreDir().list();

        // The migration runs only when the folder holds no files, so it is skipped while any
        // namespace file exists.
        if (namespaces.length > 0) {
            for (String namespace : namespaces) {
                this.loadFromFile(namespace);
            }
        }
        else {
            this.migrateFromPre217();
        }
    }

    /**
     * Resolves files/galnofen/persistentStore once and caches it; both mkdir calls are harmless
     * when the folders already exist.
     */
    private synchronized File getPersistStoreDir() {
        if (this.persistStoreDir == null) {
            File appFilesDir = this.context.getFilesDir();
            File galnofenDir = new File(appFilesDir, GALNOFEN_FOLDER);
            galnofenDir.mkdir();
            this.persistStoreDir = new File(galnofenDir, GALNOFEN_STORE_FOLDER);
            this.persistStoreDir.mkdirs();
        }
        return this.persistStoreDir;
    }

    /**
     * Gives null instead of throwing when the file cannot be opened, and logs the path.
     */
    private FileInputStream getFileInputStream(File file) {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            inputStream = null;
            logger.w("file not found:%s", file);
        }
        return inputStream;
    }

    /**
     * FileOutputStream truncates an existing file, so each write replaces the namespace's whole
     * file; null is returned if the file cannot be opened.
     */
    private FileOutputStream getStoreFileOutputStream(String clzName) {
        File persistStoreDir = this.getPersistStoreDir();
        File storeFile = new File(persistStoreDir, clzName);

        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(storeFile);
        }
        catch (FileNotFoundException e) {
            logger.w(e);
            fileOutputStream = null;
        }
        return fileOutputStream;
    }

    /**
     * The returned object is the one held in cacheData, so a caller's put or remove changes the
     * cache directly.
     */
    private JSONObject getNamespaceData(String namespace) {
        JSONObject clzData = this.cacheData.optJSONObject(namespace);
        if (clzData == null) {
            clzData = new JSONObject();
            try {
                this.cacheData.put(namespace, clzData);
            }
            catch (JSONException e) {
                logger.w(e);
            }
        }
        return clzData;
    }

    private String getClzName(Object clzObj) {
        // Simple names drop the package, so same-named classes in different packages share one
        // namespace and one file.
        return clzObj.getClass().getSimpleName();
    }

    public void updateFromFile(Object clzObj) {
        // Re-reads obj's namespace file, replacing the cached copy only when the read succeeds.
        this.loadFromFile(this.getClzName(clzObj));
    }

    private void migrateFromPre217() {
        for (String clzName : DEPRECATED_STORES) {
            try {
                SharedPreferences sharedPreferences = this.context.getSharedPreferences(clzName, Context.MODE_PRIVATE);
                // Stores with no entries are skipped and left untouched.
                if (!sharedPreferences.getAll().isEmpty()) {
                    Iterator<String> itr = sharedPreferences.getAll().keySet().iterator();
                    JSONObject jsonObject = new JSONObject();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        String value = sharedPreferences.getString(key, null);
                        if (value != null) {
                            jsonObject.put(key, value);
                        }
                    }

                    // The last dotted segment matches the simple class name, e.g.
                    // "galnofen.android.core.services.DeviceId" becomes "DeviceId".
                    String[] parts = clzName.split("\\.");
                    String simpleClzName = parts[parts.length - 1];
                    // put replaces any namespace of that name already in the cache.
                    this.cacheData.put(simpleClzName, jsonObject);

                    // Cleared only once the entries are in the cache; they reach disk through
                    // writeToDisk after the loop.
                    sharedPreferences.edit().clear().commit();
                }
            }
            catch (JSONException e) {
                logger.w(e);
            }
        }
        // At this point the cache holds only the migrated namespaces, since load found no files,
        // so those are what get written.
        this.writeToDisk();
    }

    public void init() {
    }

}
