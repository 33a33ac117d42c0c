/*
 * Shared constants: the SDK version string that boot records in the store, app status values with
 * short toString codes, log levels, a metadata key name and an intent action name.
 */
package galnofen.android;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class Constants {
    public static final String SDK_VERSION = "4.4.1";

    @AsurClass
    public static enum AppStatus {
        RELEASED {
            @Override
            public String toString() {
                return "REL";
            }
        },
        DEVELOPMENT {
            @Override
            public String toString() {
                return "DEV";
            }
        },
        TESTING {
            @Override
            public String toString() {
                return "TEST";
            }
        };
    }

    public static enum LogLevel {
        Error, Warning, Info, Debug, Trace
    }
    
    public static final class METADATA {
        public static final String KEY_CONF_CLASS = "galnofen.android.config.class";
    }
    
    public static final class INTENT {
        public static final String ACTION_BOOT = "galnofen.android.core.intent.action.BOOT";
    }
}
