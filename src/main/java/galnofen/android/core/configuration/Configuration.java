package galnofen.android.core.configuration;

/**
 * This interface represents the configuration as set in the Manifest Meta Data
 */

public interface Configuration {
    /**
     * Implementations loaded by class name need a public no-argument constructor.
     */
    String getApiKey();

    String getBundleConfiguration();

    String getExtraApiParams();
}
