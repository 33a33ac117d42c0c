/*
 * Buffers app events in a SQLite table, uploads them in batches through the "reportEvents" API
 * method, keeps an app session id, and runs the actions that the "events" envar lists for each
 * event name. onEvent stores a row and requests an upload on a single background thread, while
 * routeEmi runs the configured actions for that event on the caller's thread. An action is routed
 * only if updateRegistry found no reportEvent cycle reachable from its event. EventUploader marks
 * sent row ids as in flight, deletes them when the response comes back and unmarks them on
 * failure, so each row is sent again until it is acknowledged. provider, session and uploader are
 * null until the runnable posted by init runs, so every use of them is posted to the same handler
 * and queued behind it.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.exception.AppEventException;
import galnofen.android.appevent.impl.AppSessionCallback;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.task.RecurringCountdown;
import galnofen.android.core.task.Task;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.StringInterpolation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The internal system plugin for appevent actions.
 * 
 */
@Plugin(preload=true, version = "1.2")
public class AppeventPlugin extends BaseSystemPlugin implements AppEventCallback, galnofen.android.core.plugin.interfaces.Plugin, SystemPlugin, EnvarsLifecycleCallback, NetworkStatusChangeCallback, ActivityLifecycleCallback {

    /**
     * Static, so the nested classes below can log through it.
     */
    private static Logger log = new Logger(AppeventPlugin.class);

    /**
     * Created together with session and uploader inside the runnable that init posts, so they stay
     * null until that runnable runs.
     */
    private AppeventsDataProvider provider;
    private EventUploader uploader;
    private EventSession session;
    /**
     * The initializer starts the thread while the field is being set, so the looper exists when
     * the handler field below calls getLooper; that field must stay declared after this one.
     */
    private final HandlerThread handlerThread = new HandlerThread("galnofen_appevents") {
        {
            // Anything thrown out of a posted runnable reaches this handler and is logged wrapped
            // in an AppEventException.
            setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    log.e(new AppEventException(ex));
                }
            });
            start();
        }
    };
    /**
     * Every use of provider, session and uploader is posted here, so database writes, session
     * changes and uploads run one at a time on the single galnofen_appevents thread.
     */
    private final Handler handler = new Handler(handlerThread.getLooper());
    /**
     * Names of events whose reportEvent chain is free of cycles; rebuilt by updateRegistry and
     * checked by routeEmi before any action runs.
     */
    private ArrayList<String> validEventRegistry = new ArrayList<String>();

    @Override
    public void init() {
        // The timer's execute only posts upload(), so the upload still runs on the plugin thread
        // and in order with saves and responses.
        runTask(new Task(new RecurringCountdown(15)) {
            @Override
            public String getName() {
                return "appEventPlugin:upload";
            }

            @Override
            protected void execute() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        upload();
                    }
                });
            }
        });
        // Order matters here: the provider is built first because session and uploader both take
        // it, and the uploader is registered as an API handler before the first upload so the
        // reply has somewhere to go.
        handler.post(new Runnable() {
            @Override
            public void run() {
                provider = new AppeventsDataProvider(getGalnofenContext());
                // With no continueSessionSecs envar this is 60 seconds, because getDefaultEnvars
                // does not set that key.
                session = new EventSession(getEnvars().optInt(KEY_CONTINUESECS, 60), provider);
                uploader = new EventUploader(provider);
                getGalnofenServices().getApiHandlerRegistry().registerApiHandler(uploader);
                // Sends rows left in the database from earlier runs as soon as the plugin starts.
                upload();
            }
        });
    }

    @Override
    public void onEvent(final String eventName, final Map<String, String> args, Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first getSessionId() call creates a session, and that posts a sess.start
                // event. Trace for a first event "x": this runnable saves x, and only afterwards
                // does the posted sess.start runnable run and save its row.
                provider.save(new AppeventData(eventName, args, session.getSessionId()));
                // Called after every event. It posts a further runnable, so the send runs after
                // this save, and rows already in flight are skipped.
                upload();
            }
        });
        // Runs at once on the caller's thread, before the row above is stored; args may be null.
        routeEmi(eventName, args);
    }

    @Override
    public void onStart(Activity activity) {
        if (isEnabled()) {
            startSession(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (isEnabled()) {
            endSession(activity);
        }
    }

    /**
     * Only posts to the handler; the session decides whether the id carries on or a new one
     * starts.
     */
    public void startSession(final Context context) {
        if (isEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    session.start();
                }
            });
        }
    }

    public void endSession(final Context context) {
        if (isEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    session.stop();
                }
            });
        }
    }

    /**
     * Network status is checked on the calling thread at call time, but the send runs later on the
     * handler thread. The batch size comes from the logSize envar and is 100 by default.
     * Exceptions are logged at debug level, so the plugin thread keeps running.
     */
    public void upload() {
        NetworkStatus status = getGalnofenServices().getNetworkStatusHandler().getNetworkStatus();
        if (status.isOnline()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploader.uploadData(getEnvars().optInt(KEY_LOGSIZE, 100));
                    } catch (Exception e) {
                        log.d(e);
                    }
                }
            });
            // Logged when the upload is queued, not when it finishes.
            log.v("Appevent upload");
        }
    }
    
    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        // Only logSize has a default here; continueSessionSecs falls back to the 60 passed to
        // optInt where it is read.
        return new JSONObject().put(KEY_LOGSIZE, 100);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This method will trigger to upload any pending logs if the network comes
     * available.
     */
    @Override
    public void onNetworkStatusChange(NetworkStatus networkStatus) {
        if (networkStatus.isOnline()) {
            upload();
        }
    }

    /**
     * Extract relevant action
     * 
     * @param eventName
     * @param cargo
     */
    private void routeEmi(String eventName, Map<String, String> cargo) {
        // Events that are missing from the registry, or whose chain has a cycle, are ignored here;
        // they are still stored and uploaded by onEvent.
        if (isValidEvent(eventName)) {
            // The "events" envar maps an event name to an array of actions, each shaped like
            // {"method": ..., "params": {...}}; the result is null when the name has no entry.
            JSONArray actions = JsonHelper.traverse(getEvents(), eventName).asJSONArray();
            if (actions != null) {
                for (int i = 0, num = actions.length(); i < num; i++) {
                    // Entries that are not JSON objects are skipped, so one bad entry does not
                    // stop the rest.
                    JSONObject action = actions.optJSONObject(i);
                    if (action != null) {
                        // optString gives "" when "method" is missing, and that empty name is
                        // still handed to the router.
                        String method = action.optString("method");
                        JSONObject params = action.optJSONObject("params");
                        // With no cargo, params go to the router as configured, and may be null.
                        if (cargo != null) { // handle cargo
                            try {
                                JSONObject cargoJSON = JsonHelper.getJSON((Map) cargo);
                                if (cargoJSON != null) {
                                    // A copy, so the envars keep their {key} placeholders.
                                    params = params == null ? new JSONObject() : new JSONObject(params.toString());
                                    try {
                                        // A failed interpolation is only logged; the copied params
                                        // still get the cargo attached and are still routed.
                                        interpolate(new StringInterpolation(cargoJSON), params);
                                    } catch (Exception e) {
                                        log.d(e);
                                    }
                                    // Added after interpolation, so the cargo values are not
                                    // themselves interpolated; any configured "cargo" key in
                                    // params is replaced.
                                    params.put("cargo", cargoJSON);
                                }
                            } catch (Exception e) {
                                log.d(e);
                            }
                        }
                        // The event name goes along with the method, params and the method handler
                        // registry.
                        MethodRouter.routeEmi(method, params, getGalnofenServices().getMethodHandlerRegistry(), eventName);
                    }
                }
            }
        }
    }

    /**
     * Rewrites string values in place and recurses into nested objects and arrays; numbers,
     * booleans and nulls are left as they are. Each key has its own try, so one failure does not
     * stop the others.
     */
    private void interpolate(StringInterpolation stringInterpolation, JSONObject json) {
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            try {
                String key = iterator.next();
                Object obj = json.opt(key);
                if (obj != null) {
                    if (obj instanceof String) {
                        json.put(key, stringInterpolation.interpolateString((String) obj));
                    } else if (obj instanceof JSONObject) {
                        interpolate(stringInterpolation, (JSONObject) obj);
                    } else if (obj instanceof JSONArray) {
                        interpolate(stringInterpolation, (JSONArray) obj);
                    }
                }
            } catch (Exception e) {
                log.d(e);
            }
        }
    }

    /**
     * The array form of the walk above; strings are replaced by index with put(i, ...).
     */
    private void interpolate(StringInterpolation stringInterpolation, JSONArray json) {
        for (int i = 0, numValues = json.length(); i < numValues; i++) {
            try {
                Object obj = json.opt(i);
                if (obj instanceof String) {
                    json.put(i, stringInterpolation.interpolateString((String) obj));
                } else if (obj instanceof JSONObject) {
                    interpolate(stringInterpolation, (JSONObject) obj);
                } else if (obj instanceof JSONArray) {
                    interpolate(stringInterpolation, (JSONArray) obj);
                }
            } catch (Exception e) {
                log.d(e);
            }
        }
    }

    private JSONObject getEvents() {
        // Null when the envars have no "events" object, and every caller checks for that.
        return getEnvars().optJSONObject("events");
    }

    @Override
    public void onEnvarsUpdate() {
        // Rebuilt on each envars change, so routing always follows the current "events" config.
        updateRegistry();
    }
    
    @Override
    public void onEnvarsLoad() {
        updateRegistry();
    }

    private boolean isValidEvent(String eventName) {
        return validEventRegistry.contains(eventName);
    }

    /**
     * populate the event registry
     */
    private void updateRegistry() {

        // Cleared first, so an event that was dropped from the config stops being routed.
        validEventRegistry.clear();
        JSONObject events = getEvents();
        // One Artifact per event name, looked up by name, so edges added from different events
        // point at the same node.
        HashMap<String, Artifact> eventArtifacts = new HashMap<String, Artifact>();

        if (events != null && events.length() > 0) {
            for (Iterator<String> keys = events.keys(); keys.hasNext();) {

                String eventName = keys.next();
                JSONArray eventActions = events.optJSONArray(eventName);
                if (eventActions.length() > 0) {

                    // Let's make a sanity check that we do add this node.
                    Artifact eventArtifact = eventArtifacts.get(eventName);
                    if (eventArtifact == null) {
                        eventArtifact = new Artifact(eventName);
                        eventArtifacts.put(eventName, eventArtifact);
                    }

                    // Only reportEvent actions add an edge, from this event to the
                    // params.eventName it reports. Example: "a":
                    // [{"method":"reportEvent","params":{"eventName":"b"}}] makes a depend on b.
                    for (int i = 0, numActions = eventActions.length(); i < numActions; i++) {
                        JSONObject action = eventActions.optJSONObject(i);
                        String method = action.optString("method");
                        if ("reportEvent".equals(method)) {
                            String nextEventName = JsonHelper.traverse(action, "params", "eventName").asString();
                            if (nextEventName != null) {
                                // sanity check, we ensure that we have a proper
                                // event creator
                                Artifact nextArtifact = eventArtifacts.get(nextEventName);
                                // A target that has no entry of its own still gets a node. It has
                                // no deps, so it resolves and is registered.
                                if (nextArtifact == null) {
                                    nextArtifact = new Artifact(nextEventName);
                                    eventArtifacts.put(nextEventName, nextArtifact);
                                }
                                eventArtifact.dependsOn(nextArtifact);
                            }
                        }
                    }
                }
            }
        }

        // Each node is checked on its own, and an event is valid only if no cycle is reachable
        // from it. Example: with a→b, b→c and c→b, both b and c fail, and so does a, because its
        // walk reaches the b–c loop.
        for (Iterator<String> iter = eventArtifacts.keySet().iterator(); iter.hasNext();) {
            String key = iter.next();
            if (!validEventRegistry.contains(key)) {
                Artifact source = eventArtifacts.get(key);
                if (source != null && source.resolve()) {
                    validEventRegistry.add(key);
                }
            }
        }
    }

    /**
     * Node in the reportEvent graph that updateRegistry builds: the event's name plus the events
     * it reports.
     */
    private class Artifact {
        private String name;
        /**
         * The same target listed twice adds two edges; the walk skips the second one once the
         * target is resolved.
         */
        private ArrayList<Artifact> deps = new ArrayList<Artifact>();

        public Artifact(String name) {
            this.name = name;
        }

        public void dependsOn(Artifact toAdd) {
            deps.add(toAdd);
        }

        /**
         * Tries to resolve the dependencies if any
         * 
         * @return true if resolved without any circular dep, false otherwise
         */
        public boolean resolve() {
            // Circular reference detection algorithm
            boolean resolved = false;
            // Fresh lists for each call, so nothing found in one event's check carries over into
            // another's.
            ArrayList<Artifact> resolvedDeps = new ArrayList<Artifact>();
            ArrayList<Artifact> unresolvedDeps = new ArrayList<Artifact>();
            try {
                // Returning normally means the walk finished with no cycle; the catch below turns
                // a thrown GalnofenException into false.
                resolve(this, resolvedDeps, unresolvedDeps);
                resolved = true;
            } catch (GalnofenException e) {
                // threw exception during algo, cir dep found
            }
            return resolved;
        }

        /**
         * Depth-first walk. unresolved holds the nodes on the current path, and meeting one of
         * them again is a cycle. A self-loop a→a fails straight away, because a is already in
         * unresolved when it is met as its own dep.
         */
        private void resolve(Artifact source, ArrayList<Artifact> resolved, ArrayList<Artifact> unresolved) throws GalnofenException {
            unresolved.add(source);
            for (Artifact dep : source.deps) {
                if (!resolved.contains(dep)) {
                    if (unresolved.contains(dep)) {
                        String msg = String.format("Circular reference detected: %s <-> %s", source.name, dep.name);
                        log.i(msg);
                        throw new AppEventException(msg);
                    }
                    resolve(dep, resolved, unresolved);
                }
            }
            // The root is kept out of resolved, so a dep that leads back to it is still caught
            // through unresolved.
            if (source != this) {
                resolved.add(source);
            }
            // Taking a node off the path once its subtree is done keeps a diamond from counting as
            // a cycle. Example: with a→b, a→c, b→d and c→d, d is resolved on the first visit and
            // skipped on the second.
            unresolved.remove(source);
        }
    }

    /**
     * The session id lasts across stops shorter than continueMillis; a longer gap gives a fresh id
     * on the next start(). It is used only from runnables on the plugin thread.
     */
    public class EventSession {

        /**
         * The 3000 is always replaced by the constructor.
         */
        private int continueMillis = 3000;
        private final AtomicReference<String> sessionId = new AtomicReference<String>();
        private final AtomicLong lastSessionStopTime = new AtomicLong();
        private final AppeventsDataProvider provider;

        public EventSession(int sessionContinuation, AppeventsDataProvider provider) {
            // Seconds to milliseconds, so the default of 60 gives 60000.
            this.continueMillis = sessionContinuation * 1000; // convert sessionContinuation seconds to milliseconds
            this.provider = provider;
        }

        /**
         * The first call creates the session, which also records a sess.start event.
         */
        public String getSessionId() {
            if (sessionId.get() == null) {
                forceNewSession();
            }
            return sessionId.get();
        }

        public void start() {
            // elapsedRealtime keeps counting while the device sleeps. Example with 60000: a stop
            // at 100000 ms and a start at 130000 ms gives a gap of 30000 and keeps the id, while a
            // start at 200000 ms gives 100000 and a new id. Before any stop the stored time is 0,
            // so the gap is the whole time since boot.
            long duration = SystemClock.elapsedRealtime() - lastSessionStopTime.get();
            if (duration > continueMillis) {
                forceNewSession();
            }
        }

        /**
         * Records at most one sess.end row per session that is still stored: a later stop only
         * moves its timestamp. Once that row has been uploaded and deleted, hasEvent finds
         * nothing, and the next stop writes a new one.
         */
        public void stop() {
            lastSessionStopTime.set(SystemClock.elapsedRealtime());
            if (provider != null) {
                if (provider.hasEvent(getSessionId(), "sess.end") > 0) {
                    // A wall-clock time, like the ts given to new rows, unlike the elapsedRealtime
                    // used for the continuation gap.
                    provider.updateEventTs(getSessionId(), "sess.end", System.currentTimeMillis());
                }
                else {
                    // Going through onEvent means the sess.end actions configured in envars are
                    // routed as well.
                    onEvent("sess.end", null, null);
                }
            }
        }

        private void forceNewSession() {
            sessionId.set(UUID.randomUUID().toString());
            // Reset here, so a start() that follows straight away keeps the new id instead of
            // creating another.
            lastSessionStopTime.set(SystemClock.elapsedRealtime());
            if (provider != null) {
                onEvent("sess.start", null, null);
            }
            // Other parts of the system are told about every new session id, whether it came from
            // start() or from the first getSessionId().
            AppSessionCallback appSessionCallback = getCallbackCenter().getCallbackOnSystemChannel(AppSessionCallback.class);
            appSessionCallback.onNewSessionStart();
        }
    }

    /**
     * All the metadata regarding appevents, ie report events. Deserializable
     * and serializable from a raw data.
     * <p/>
     * To serialize {@link #toContentValues()}, to deserialize
     * {@link #AppeventData(Cursor)}, to generate event parameters through
     * {@link #setParameter(byte[])}.
     */
    public class AppeventData implements Serializable {

        /**
         * Stays "" for new events; toContentValues leaves it out, so the database assigns the id,
         * and it is only filled when a row is read back.
         */
        private String id = "";
        private final String eventName;
        /**
         * Creation time in epoch milliseconds, set when the object is built inside the posted
         * runnable.
         */
        private long ts = System.currentTimeMillis();
        private final String sessionId;
        private Map<String, String> parameter;

        /**
         * construct from a cursor
         * 
         * @param cursor
         */
        public AppeventData(Cursor cursor) {
            // These indices follow the order of COLUMNS: id, sid, ev, params, ts.
            id = cursor.getString(0);
            this.sessionId = cursor.getString(1);
            this.eventName = cursor.getString(2);
            setParameter(cursor.getBlob(3));
            ts = cursor.getLong(4);
        }

        public AppeventData(String eventName, Map<String, String> parameter, String sessionId) {
            this.eventName = eventName;
            this.sessionId = sessionId;
            this.parameter = parameter;

        }

        /*
         * transmute the content
         */
        @SuppressWarnings("unchecked")
        public void setParameter(byte[] b) {
            // A null blob, or one that fails to deserialize, leaves parameter null; the failure is
            // logged and the object is still built.
            if (b != null) {
                ByteArrayInputStream bais = null;
                ObjectInputStream ois = null;
                try {
                    bais = new ByteArrayInputStream(b);
                    ois = new ObjectInputStream(bais);
                    // The stored blob is a serialized HashMap written by toContentValues, and its
                    // entries are copied into a new HashMap.
                    Map<String, String> paramClone = (Map<String, String>) ois.readObject();
                    parameter = new HashMap<String, String>();
                    parameter.putAll(paramClone);
                } catch (Exception e) {
                    log.d(e);
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException e) {
                            log.d(e);
                        }
                    }
                    if (bais != null) {
                        try {
                            bais.close();
                        } catch (IOException e) {
                            log.d(e);
                        }
                    }
                }
            }
        }

        /**
         * @return the content value object to be stored
         * @throws IOException
         * @throws GalnofenException
         */
        private ContentValues toContentValues() throws IOException, GalnofenException {
            ContentValues contentValue = new ContentValues();
            // A missing name makes save() log the error and drop the event.
            if (this.eventName == null) {
                throw new AppEventException(String.format("Invalid argument %s", "eventName"));
            }
            contentValue.put(KEY_EVENETNAME, this.eventName);
            if (parameter != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                // Copying into a HashMap means a serializable HashMap is what gets written,
                // whatever Map type the caller gave.
                oos.writeObject(new HashMap<String, String>(parameter));
                // Closing flushes the ObjectOutputStream's buffer into bos, and it has to happen
                // before toByteArray.
                oos.close();
                bos.close();
                // With no parameters the params column is left out and stays null; it is the only
                // column the schema lets be null.
                contentValue.put(KEY_PARAMS, bos.toByteArray());
            }
            contentValue.put(KEY_SESSIONID, this.sessionId);
            contentValue.put(KEY_TIMESTAMP, ts);
            return contentValue;

        }

        /**
         * @return the json object to be uploaded
         */
        private HashMap<String, Object> toMap() {
            // Has the same keys as the table columns, and includes id so that handleResponse can
            // delete the row once the back end echoes it.
            try {
                HashMap<String, Object> json = new HashMap<String, Object>();
                if (this.eventName == null) {
                    throw new AppEventException(String.format("Invalid argument %s", "eventName"));
                }
                json.put(KEY_EVENETNAME, this.eventName);
                if (this.parameter != null) {
                    json.put(KEY_PARAMS, parameter);
                }
                json.put(KEY_SESSIONID, this.sessionId);
                json.put(KEY_TIMESTAMP, ts);
                json.put(KEY_ID, this.id);
                return json;
            } catch (Exception e) {
                log.d(e);
            }
            return null;
        }
    }

    public class AppeventsDataProvider {

        private SQLiteDatabase db;

        public AppeventsDataProvider(GalnofenContext context) {
            // Opens the database once and keeps it; opening creates the table on first use.
            db = new AppeventSQLiteOpenHelper(context).getWritableDatabase();
        }

        /*
         * serialize the data and store it
         */
        public void save(AppeventData data) {
            try {
                // Errors from serialization or a missing event name are logged here and the event
                // is not stored.
                db.insertOrThrow(AppeventSQLiteOpenHelper.TABLE, "", data.toContentValues());
            } catch (IOException e) {
                log.e(e);
            } catch (GalnofenException e) {
                log.e(e);
            }
        }

        /**
         * Returns every row, with no order or limit; uploadData stops after its batch size.
         */
        public Cursor find(String columns[]) {
            return db.query(AppeventSQLiteOpenHelper.TABLE, columns, null, null, null, null, null);
        }

        public int hasEvent(String sessionId, String eventName) {
            // No columns are asked for, because only the row count matters. Callers treat any
            // count above 0 as "present".
            Cursor cursor = db.query(AppeventSQLiteOpenHelper.TABLE, new String[] {}, KEY_SESSIONID + " = ? AND " + KEY_EVENETNAME + " = ?",
                    new String[] {sessionId, eventName}, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        
        public void updateEventTs(String sessionId, String eventName, long ts){
            ContentValues cv = new ContentValues();
            cv.put(KEY_TIMESTAMP, ts);
            // Changes every row with this session id and event name.
            db.update(AppeventSQLiteOpenHelper.TABLE, cv, KEY_SESSIONID + " = ? AND " + KEY_EVENETNAME + " = ?", new String[] {sessionId, eventName});
        }

        /**
         * Removes the event log from the database. The events specified in
         * argument will be removed in a batch.
         * 
         * @param ids
         */
        public void batchRemove(String[] ids) {
            // All the deletes share one transaction: if any of them throws, none of the rows is
            // removed. An id with no row deletes nothing.
            db.beginTransaction();
            try {
                for (int i = 0; i < ids.length; i++) {
                    // here we'd rather use delete with whereargs to avoid
                    // malicious sql injection
                    db.delete(AppeventSQLiteOpenHelper.TABLE, KEY_ID + " = ?", new String[] { ids[i] });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 
     * Appevent is a sqlite storage that buffers the event before it is sent off
     * the server.
     * 
     */
    private class AppeventSQLiteOpenHelper extends SQLiteOpenHelper {
        /**
         * Columns in order: id, sid, ev, params, ts. Only params may be null.
         */
        private static final String DATABASE_CREATE = "create table  %s (  %s integer primary key autoincrement,  %s text not null,  %s text not null, %s blob, %s integer not null );";

        protected AppeventSQLiteOpenHelper(GalnofenContext context) {
            // One database file per app package, with schema version 1.
            super(context.getContext(), "GalnofenAppEvent-" + context.getPackageName() + ".db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(String.format(DATABASE_CREATE, TABLE, PRIMARY_KEY, KEY_SESSIONID, KEY_EVENETNAME, KEY_PARAMS, KEY_TIMESTAMP));
        }

        // some friendly messages on the upgrade
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int currentVersion) {
            // Only logs; the existing table and its rows are left as they are.
            log.d("Upgrading database from version " + oldVersion + " to " + currentVersion + ".");

        }

        /**
         * TABLE and PRIMARY_KEY are referenced from the outer class as well.
         */
        public static final String TABLE = "appevent";
        public static final String PRIMARY_KEY = "id";
    }

    /**
     * 
     * Within the event uploader class, we get the pending events.
     * After that, we sent it through the rest api. We will create a temporary
     * list of events that has been uploaded but not removed. If the upload
     * fails, this list will remove these events so that next uploads can retry
     * uploading them.
     * 
     */
    private class EventUploader extends BaseApiHandler implements ApiHandler {

        /**
         * temporary list of data uploading
         */
        private AtomicReference<ArrayList<String>> dataUploading = new AtomicReference<ArrayList<String>>() {
            {
                this.set(new ArrayList<String>());
            }
        };
        private AppeventsDataProvider provider;

        public EventUploader(AppeventsDataProvider provider) {
            this.provider = provider;
        }

        @Override
        public ApiRequest.ApiRequestType getApiRequestType() {
            return ApiRequest.ApiRequestType.Discardable;
        }

        /**
         * Upload up to size pending events.
         * 
         * @param size
         */
        public void uploadData(int size) {
            // Example with size 100 and 250 stored rows, none in flight: the first 100 in cursor
            // order are marked and sent. A second call before the reply skips those and sends the
            // next 100.
            Cursor cur = provider.find(COLUMNS);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                LinkedList<Map<String, Object>> uploadList = new LinkedList<Map<String, Object>>();
                HashMap<String, AppeventData> uploadDataMap = new HashMap<String, AppeventData>();
                try {
                    // If reading a row throws, the error is logged and the rows collected so far
                    // are still sent.
                    while (!cur.isAfterLast() && uploadList.size() < size) {
                        AppeventData data = new AppeventData(cur);
                        if (!dataUploading.get().contains(data.id)) {
                            dataUploading.get().add(data.id);
                            uploadDataMap.put(data.id, data);
                            uploadList.add(data.toMap());
                        }
                        cur.moveToNext();
                    }
                } catch (Exception e) {
                    log.d(e);
                }

                // When every row is already in flight, or the table is empty, no request is made.
                if (uploadList.size() > 0) {
                    try {
                        JSONArray array = JsonHelper.getJSON(uploadList);
                        JSONObject parameter = new JSONObject();
                        parameter.put("events", array);
                        // The result comes back through handleResponse or handleFailure below.
                        getGalnofenServices().getApiManager().execute(this.getApiMethod(), parameter);

                    } catch (Exception e) {
                        // remove data that is problematic from upload queue
                        for (String key : uploadDataMap.keySet()) {
                            // Unmarked so that the next upload picks these rows up again.
                            dataUploading.get().remove(key);
                        }
                        log.d(e);
                    }
                }
            }
            // Closed on both paths, including when the table is empty.
            cur.close();
        }

        @Override
        public String getApiMethod() {
            // this method is part of remote rest api method that will
            // receive the appevent data remotely.
            return "reportEvents";
        }

        /**
         * Remove the event by id from the data and upload off the next batch.
         */
        @Override
        public void handleResponse(Api api, final ApiPayload payload) {
            // Posted like every other use of provider and the in-flight marks, so no upload runs
            // between the marks going and the rows being deleted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The ids are read back from the back end's echo of the "events" parameter,
                    // which is why toMap() includes KEY_ID.
                    JSONArray params = payload.getApiParams().getParams().optJSONArray("events");
                    String[] ids = new String[params.length()];
                    for (int i = 0; i < params.length(); i++) {
                        ids[i] = params.optJSONObject(i).optString(KEY_ID);
                        dataUploading.get().remove(ids[i]);
                    }
                    provider.batchRemove(ids);
                    upload(); // this time let's imply that there must be more data to
                              // be uploaded
                }
            });
        }

        /*
         * Failure to upload means it must be removed from the upload list so
         * that other uploads can retry again.
         */
        @Override
        public void handleFailure(Api api, final ApiPayload payload) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    JSONArray params = payload.getApiParams().getParams().optJSONArray("events");
                    String[] ids = new String[params.length()];
                    for (int i = 0; i < params.length(); i++) {
                        ids[i] = params.optJSONObject(i).optString(KEY_ID);
                        dataUploading.get().remove(ids[i]);
                    }
                }
            });
        }

    }

    private static final String KEY_TIMESTAMP = "ts";
    /**
     * Matches PRIMARY_KEY, so deleting by this key hits the autoincrement id column.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_SESSIONID = "sid";
    private static final String KEY_PARAMS = "params";
    private static final String KEY_EVENETNAME = "ev";
    /**
     * Order must match the cursor indices read in AppeventData(Cursor).
     */
    private static final String[] COLUMNS = { KEY_ID, KEY_SESSIONID, KEY_EVENETNAME, KEY_PARAMS, KEY_TIMESTAMP };

    private static final String KEY_LOGSIZE = "logSize";
    private static final String KEY_UPLOADSCHEDULE = "uploadIntervalSecs";
    /**
     * Read in init with a fallback of 60 seconds.
     */
    private static final String KEY_CONTINUESECS = "continueSessionSecs";

}
