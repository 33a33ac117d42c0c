package galnofen.android.core.configuration;

import android.content.Context;
import android.os.Bundle;

import galnofen.android.GalnofenException;
import galnofen.android.util.ApplicationMetadataHelper;
import galnofen.android.util.Logger;

/**
 * Attempt to load the configuration
 * 
 */
public class GalnofenConfiguration {

    private static Logger log = new Logger(GalnofenConfiguration.class);

    private Bundle bundle;

    private Context context;

    public GalnofenConfiguration(Context ctx) {

        this.bundle = ApplicationMetadataHelper.getMetadata(ctx);
        this.context = ctx;
    }

    /**
     * Returns null when the manifest has no galnofen.android.config.class entry or the named class
     * cannot be loaded; a load failure is only logged.
     */
    public Configuration getConfiguration() {
        if (this.bundle.containsKey("galnofen.android.config.class")) {
            // try to load configuration
            try {
                // A new loader is built on each call, so the class is instantiated again every
                // time.
                GalnofenMetadataConfigurationClassLoader configurationLoader = new GalnofenMetadataConfigurationClassLoader(
                        this.bundle.getString("galnofen.android.config.class"));
                return configurationLoader.getConfiguration();
            } catch (GalnofenException e) {
                log.e("Cannot load configuration", e);
            }
        }
        return null;
    }
}
