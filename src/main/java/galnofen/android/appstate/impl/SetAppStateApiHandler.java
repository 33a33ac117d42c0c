/*
 * Handles the server's reply to a "setAppState" call by turning each key of the payload's
 * appState.data object into an encrypted journal entry for the owner and writing the batch through
 * the SQLite helper. The "replace" flag decides whether the outcome is reported to
 * AppStateCallback listeners as a restore or as a backup. Those listeners are looked up on the
 * owner's channel first, then the default and system channels. The response and failure paths both
 * finish by calling handleNextBackup on the system-channel AppStateStatusCallback, so queued
 * backups keep moving after an error.
 */
package galnofen.android.appstate.impl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import galnofen.android.appstate.AppStateCallback;
import galnofen.android.appstate.exception.AppStateBackupConflictException;
import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.services.Encryptor;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class SetAppStateApiHandler extends BaseApiHandler implements ApiHandler {

    private final AppStateSQLiteOpenHelper openHelper;
    private static final Logger log = new Logger(SetAppStateApiHandler.class);
    private CallbackCenter callbackCenter;
    private Encryptor encryptor;

    public SetAppStateApiHandler(CallbackCenter callbackCenter, AppStateSQLiteOpenHelper openHelper, Encryptor encryptor) {
        this.openHelper = openHelper;
        this.callbackCenter = callbackCenter;
        this.encryptor = encryptor;        
    }

    @Override
    public String getApiMethod() {
        return "setAppState";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        // The status callback is looked up on the system channel only, not on the owner's channel.
        AppStateStatusCallback appStateStatusCallback = callbackCenter.getCallback(AppStateStatusCallback.class, callbackCenter.getChannelManager().getSystemChannel());
        String owner = null;
        // Without params no owner is known, so the failure is reported with a null owner on the
        // default and system channels only.
        JSONObject appstate = apiPayload.getApiParams() != null ? apiPayload.getApiParams().getParams() : null;
        if (appstate != null) {
            // optString gives "" for a missing key, and getOwner trims it, so " game1 " becomes
            // the owner "game1".
            owner = getOwner(appstate.optString("owner"));
        } else {
            getCallback().onAppStateBackup(null, new AppStateBackupException("Backup fail"));
            appStateStatusCallback.handleNextBackup();
            return;
        }
        // A missing appState or data node yields an empty object, so an empty journal list is
        // still passed to the helper.
        JSONObject data = JsonHelper.traverse(appstate, "appState", "data").asJSONObject(new JSONObject());
        List<Journal> journals = new LinkedList<Journal>();
        Iterator<String> iterator = data.keys();
        // True marks a restore and false (the default) a backup; this choice drives every callback
        // below.
        boolean replace = appstate.optBoolean("replace", false);
        try {
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value;
                // Explicit JSON nulls are kept as a Java null rather than read through optString.
                if (data.isNull(key)) {
                    value = null;
                } else {
                    value = data.optString(key);
                }
                // Passing encrypted=false makes ValueHolder encrypt the plain value as it is
                // built.
                journals.add(new Journal(new Key(owner, key), new ValueHolder(value, encryptor, false)));
            }
            // A false result and a thrown AppStateException both end in the same failure
            // callbacks.
            if (openHelper.removeJournalAndApplyAppState(journals)) {
                if (replace) {
                    // onRestoreFinish is signalled only for restores, before the owner's callback
                    // runs.
                    appStateStatusCallback.onRestoreFinish();                    
                    getCallback(owner).onAppStateRestore(owner, null);
                } else {
                    getCallback(owner).onAppStateBackup(owner, null);
                }
            } else {
                if (replace) {
                    appStateStatusCallback.onRestoreFinish(); 
                    getCallback(owner).onAppStateRestore(owner, new AppStateRestoreException("Restore fail"));
                } else {
                    getCallback(owner).onAppStateBackup(owner, new AppStateBackupException("Backup fail"));
                }
            }
        } catch (AppStateException e) {
            if (replace) {
                appStateStatusCallback.onRestoreFinish(); 
                getCallback(owner).onAppStateRestore(owner, new AppStateRestoreException("Restore fail"));
            } else {
                getCallback(owner).onAppStateBackup(owner, new AppStateBackupException("Backup fail"));
            }
        }
        appStateStatusCallback.handleNextBackup();
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        JSONObject json = apiPayload.getApiParams() != null ? apiPayload.getApiParams().getParams() : null;
        if (json != null) {
            String owner = json.optString("owner");
            // Unlike handleResponse, the owner here is not trimmed, and a missing "replace" reads
            // as false.
            boolean replace = json.optBoolean("replace");
            if (replace) {
                getCallback(owner).onAppStateRestore(owner, new AppStateRestoreException("Restore fail"));
            } else {
                String errorSubType = apiPayload.getApiError().getSubtype();
                // A checksum mismatch is reported as a conflict, so a listener can tell it from a
                // plain backup failure.
                if ("MISMATCHED_CHECKSUM".equals(errorSubType)) {
                    getCallback(owner).onAppStateBackup(owner, new AppStateBackupConflictException("Backup fail"));
                } else {
                    getCallback(owner).onAppStateBackup(owner, new AppStateBackupException("Backup fail"));
                }
            }
        } else {
            getCallback().onAppStateBackup(null, new AppStateBackupException("Backup fail"));
        }
        AppStateStatusCallback appStateStatusCallback = callbackCenter.getCallback(AppStateStatusCallback.class, callbackCenter.getChannelManager().getSystemChannel());
        // On failure onRestoreFinish is signalled even for a backup, unlike handleResponse.
        appStateStatusCallback.onRestoreFinish();
        appStateStatusCallback.handleNextBackup();
    }

    /**
     * Builds the lookup order owner channels, then default, then system; getCallback("game1")
     * searches [game1, default, system], and getCallback() searches [default, system].
     */
    private AppStateCallback getCallback(String... channel) {
        Channel[] channels = new Channel[channel.length + 2];
        int i;
        for (i = 0; i < channel.length; i++) {
            channels[i] = callbackCenter.getChannel(channel[i]);
        }
        channels[i] = callbackCenter.getChannelManager().getDefaultChannel();
        channels[i + 1] = callbackCenter.getChannelManager().getSystemChannel();
        return callbackCenter.getCallback(AppStateCallback.class, channels);
    }

    /**
     * A null owner becomes "" so channel lookup and Key never see null.
     */
    private String getOwner(String owner) {
        return owner == null ? "" : owner.trim();
    }
}
