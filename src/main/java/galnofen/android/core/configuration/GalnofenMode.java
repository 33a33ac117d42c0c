package galnofen.android.core.configuration;

/**
 * Supporting enumerations for the SDK's flavor
 * 
 */
public enum GalnofenMode {
    /**
     * Only the names are defined here; no behaviour is attached to a mode.
     */
    DEBUG,
    PRODUCTION,
    TEST;
}
