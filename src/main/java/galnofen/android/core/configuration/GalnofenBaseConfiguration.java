package galnofen.android.core.configuration;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base Configuration holding the api key and the bundle configuration.
 * 
 */
public abstract class GalnofenBaseConfiguration implements Configuration {

    /**
     * The AtomicReference makes a value set on one thread visible to getBundleConfiguration on
     * others; it stays null until set.
     */
    private AtomicReference<String> bundleConfiguration = new AtomicReference<String>(null);

    private String apiKey;

    public void setBundleConfiguration(String bundleConfiguration) {
        this.bundleConfiguration.set(bundleConfiguration);
    }

    /*
     * @see galnofen.android.core.configuration.Configuration#getBundleConfiguration()
     */
    public String getBundleConfiguration() {
        return this.bundleConfiguration.get();
    }

    /**
     * @param appPublicKey the api key to set
     */
    public void setApiKey(String appPublicKey) {
        this.apiKey = appPublicKey;
    }

    /**
     * @return the api key
     */
    public String getApiKey() {
        return apiKey;
    }

}
