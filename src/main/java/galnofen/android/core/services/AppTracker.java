/*
 * Tracks launches and app versions across runs by reading and writing entries in a CheckList. All
 * the work happens in the constructor. It loads and bumps the launch count, stores the launch
 * time, and decides whether this run falls on a later calendar day. It then clears leftover legacy
 * storage and classifies the run as a new install, an upgrade or neither, while maintaining a JSON
 * array of the versions seen. The getters only return what the constructor computed, except the
 * install-ack pair, which reads and writes the CheckList live.
 */
package galnofen.android.core.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import galnofen.android.core.GalnofenContext;
import galnofen.android.util.Logger;

import org.json.JSONArray;

public class AppTracker {
    private static final String APPVERSIONHISTORY = "galnofenAppVersionHistory";
    private static final String APPINSTALLACK = "galnofenNewInstallAcked";
    private static final String APP_LAUNCH_TIMESTAMP = "galnofenAppLaunchTs";
    private static final String APP_LAUNCH_COUNT = "galnofenAppLaunchCount";
    private static final Logger log = Logger.getLogger(AppTracker.class, "AppTracker");
    /**
     * Ordered list of the version names seen so far, oldest first.
     */
    private final JSONArray appVersionHistory;
    private final String currentAppVersion;
    private final CheckList checkList;
    private boolean newInstall;
    private boolean appUpgrade = false;
    /**
     * Timestamp of the previous launch as loaded from the store, or 0 when none was recorded; it
     * is never the current launch time.
     */
    private long lastLaunchTs = 0;
    private long launchCount = 0;
    private boolean isOneDateAfterLastlaunch = false;

    public AppTracker(CheckList checkList, GalnofenContext ctx) {
        currentAppVersion = ctx.getPackageVersionName();
        this.checkList = checkList;

        // Both parses share one try, so a malformed timestamp also skips reading the count, which
        // then starts from 0 before the increment.
        try {
            String sLastLaunchTs = this.checkList.getTaskValue(APP_LAUNCH_TIMESTAMP);
            if (sLastLaunchTs != null) {
                lastLaunchTs = Long.parseLong(sLastLaunchTs);
            }

            String sLaunchCount = this.checkList.getTaskValue(APP_LAUNCH_COUNT);
            if (sLaunchCount != null) {
                launchCount = Long.parseLong(sLaunchCount);
            }
        } catch (NumberFormatException e) {
            log.e(e);
        }

        // Counts this launch, so the first launch reports 1.
        launchCount++;
        long currentLaunchTs = System.currentTimeMillis();
        // The stored time only moves forward; if the clock reads earlier than the saved value, the
        // later saved value is kept.
        if (currentLaunchTs > lastLaunchTs) {
            this.checkList.updateTask(APP_LAUNCH_TIMESTAMP, new Long(currentLaunchTs).toString());
        }

        this.checkList.updateTask(APP_LAUNCH_COUNT, new Long(launchCount).toString());
        SimpleDateFormat frm = new SimpleDateFormat("yyyyMMdd");
        try {
            // Formatting as yyyyMMdd in the default time zone and comparing as integers makes any
            // later calendar day larger, even across month or year ends. With no prior launch,
            // lastLaunchTs 0 formats to a much earlier day, so the flag is true; a clock set back
            // gives a negative difference and false.
            int lastDate = Integer.parseInt(frm.format(new Date(lastLaunchTs)));
            int currentDate = Integer.parseInt(frm.format(new Date(currentLaunchTs)));
            // A date after last lanuch.
            isOneDateAfterLastlaunch = (currentDate - lastDate) >= 1;

        } catch (NumberFormatException e) {
            log.e(e);
        }

        // Read before the legacy cleanup below, which does not touch this entry.
        final String jsonStr = this.checkList.getTaskValue(APPVERSIONHISTORY);
        JSONArray jsonArray = null;
        Boolean appendVersion = false;
        try {
            File dbFile = ctx.getContext().getDatabasePath(String.format("GalnofenAnalytics-%s.db", ctx.getPackageName()));
            SharedPreferences sp = ctx.getContext().getSharedPreferences("galnofen.android.core.services.DeviceId", Context.MODE_PRIVATE);
            Boolean requireReinit = false;
            // Either an old analytics database or non-empty DeviceId preferences means the app ran
            // before. The run is then treated as an upgrade and the install ack is finished, which
            // also makes newInstall false below.
            if (dbFile.exists()) {
                // Automatically remove any files in the old style
                requireReinit = true;
                ctx.getContext().deleteDatabase(String.format("GalnofenAnalytics-%s.db", ctx.getPackageName()));
                ctx.getContext().deleteDatabase(String.format("GalnofenAnalytics-%s.db-journal", ctx.getPackageName()));
            }
            if (!sp.getAll().isEmpty()) {
                // Cleared like the old database, so the next launch is not an upgrade again
                requireReinit = true;
                sp.edit().clear().commit();
            }
            if (requireReinit) {
                this.checkList.finishTask(APPINSTALLACK);
                appendVersion = true;
                appUpgrade = true;
            }
        } catch (Exception e) {
            log.d(e);
        }

        // A new install is one whose ack task was never created. Nothing here creates it for a new
        // install, so every launch counts as new, and the history is reset to the current version
        // until setNewInstallAck is called.
        newInstall = !this.checkList.hasTask(APPINSTALLACK);

        try {
            if (newInstall) {
                appendVersion = true;
                appUpgrade = false;
                jsonArray = new JSONArray();
                log.d("New install detected");
            } else if (jsonStr == null) {
                jsonArray = new JSONArray();
                if (this.checkList.hasTask(APPINSTALLACK)) {
                    jsonArray.put("unknown");
                    appendVersion = true;
                    appUpgrade = true;
                } else {
                    jsonArray.put("unknown");
                }
            } else {
                // Example: stored ["1.0"] with current "1.1" gives an upgrade and ["1.0","1.1"];
                // an empty stored array leaves both flags as the cleanup step set them.
                jsonArray = new JSONArray(jsonStr);
                if (jsonArray.length() > 0) {
                    String lastVersion = jsonArray.getString(jsonArray.length() - 1);
                    if (!currentAppVersion.equals(lastVersion)) {
                        log.d("New version detected");
                        appUpgrade = true;
                        appendVersion = true;
                    }
                }
            }
        } catch (Exception e) {
            // Start over with an empty history if it could not be read
            jsonArray = new JSONArray();
        } finally {
            // Covers any path that left the array unset, because the final field must be assigned
            // here.
            if (jsonArray == null) {
                jsonArray = new JSONArray();
            }

            // Only a changed history is written back; after a parse failure with no earlier
            // append, the unreadable stored string stays as it is while the in-memory history is
            // empty.
            if (appendVersion) {
                try {
                    jsonArray.put(currentAppVersion);
                } catch (Throwable e) {
                    log.e(e);
                }
                this.checkList.updateTask(APPVERSIONHISTORY, jsonArray.toString());
            }
            appVersionHistory = jsonArray;
            log.d("Version History %s", appVersionHistory);
        }

    }

    public boolean isNewInstall() {
        return newInstall;
    }

    public boolean isAppUpgrade() {
        return appUpgrade;
    }

    /**
     * Finished means the stored value equals the task name, so a reset (empty) value reads as not
     * acked.
     */
    public boolean isNewInstallAck() {
        return this.checkList.isTaskFinish(APPINSTALLACK);
    }

    /**
     * A null ack throws NullPointerException on unboxing; false stores an empty value rather than
     * removing the entry.
     */
    public void setNewInstallAck(final Boolean ack) {
        if (ack) {
            this.checkList.finishTask(APPINSTALLACK);
        } else {
            this.checkList.resetTask(APPINSTALLACK);
        }
    }

    /**
     * Returns the live array, so changes made by a caller show up in later calls.
     */
    public JSONArray getAppVersionHistory() {
        return appVersionHistory;
    }

    public long getLastLaunchTs() {
        return lastLaunchTs;
    }

    public long getLaunchCount() {
        return launchCount;
    }

    public boolean isOneDateAfterLastlaunch() {
        return isOneDateAfterLastlaunch;
    }

}
