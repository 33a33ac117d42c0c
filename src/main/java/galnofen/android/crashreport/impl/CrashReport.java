/*
 * Holds static, process-wide state: init saves the application context and installs one handler as
 * the default for uncaught exceptions, chaining to the handler that was there before. The setters
 * adjust what that handler writes. On a crash it writes the preferences, optionally reading logcat
 * in a child process, before passing the exception on.
 */
package galnofen.android.crashreport.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.util.Logger;

/**
 * Records an uncaught exception in the "crashReport" preferences (previousCrashDetect), so the
 * next start knows the previous session crashed; with logging on, it keeps the last logSize lines
 * of logcat that pass the filter there too ("logcat").
 */
public class CrashReport {

    private static final Logger log = new Logger(CrashReport.class);
    private static Context context;
    private static boolean logging;
    /**
     * Number of lines passed to logcat -t; the filter is split on spaces into extra logcat
     * arguments.
     */
    private static int logSize = 1000;
    private static String filter = "";

    private static Thread.UncaughtExceptionHandler previous;
    private static final Thread.UncaughtExceptionHandler HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            SharedPreferences.Editor editor = context.getSharedPreferences("crashReport", Context.MODE_PRIVATE).edit();
            editor.putBoolean("previousCrashDetect", true);
            if (logging) {
                editor.putString("logcat", readLogcat());
            }
            // commit writes synchronously, so the flag is on disk before the process goes down.
            editor.commit();
            // Passing the exception on keeps the platform's usual crash handling.
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    };

    public static void init(GalnofenContext galnofenContext, GalnofenServices services) {
        context = galnofenContext.getContext().getApplicationContext();
        // Each init turns logging off, so setLogging must be called after init for logcat to be
        // captured.
        logging = false;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init does not wrap HANDLER around itself, which would make it call itself
        // recursively.
        if (current != HANDLER) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(HANDLER);
        }
    }

    public static void setLogging(boolean enabled) {
        logging = enabled;
    }

    public static void setLogSize(int size) {
        logSize = size;
    }

    public static void setFilter(String logFilter) {
        filter = logFilter;
    }

    static List<String> logcatCommand() {
        // For logSize 1000 and filter "Galnofen:D *:S" this gives logcat -d -t 1000 Galnofen:D
        // *:S; -d dumps the log and exits instead of waiting for more lines.
        List<String> command = new ArrayList<String>(Arrays.asList("logcat", "-d", "-t", String.valueOf(logSize)));
        command.addAll(Arrays.asList(filter.trim().split(" +")));
        // An empty filter splits into one empty string, which would otherwise reach logcat as an
        // argument.
        command.remove("");
        return command;
    }

    private static String readLogcat() {
        StringBuilder out = new StringBuilder();
        try {
            // stderr is merged into the same stream, so logcat error text is captured too; a
            // failure keeps whatever was read so far.
            Process process = new ProcessBuilder(logcatCommand()).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null;) {
                out.append(line).append('\n');
            }
        } catch (Exception e) {
            log.d(e);
        }
        return out.toString();
    }
}
