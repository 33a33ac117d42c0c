package galnofen.android.core.configuration;

import android.content.Context;
import android.os.Bundle;

import galnofen.android.util.ApplicationMetadataHelper;

/**
 * Generates a Configuration Class using the Application Manifest meta data.
 * 
 */

abstract class ContextMetadataConfiguration extends GalnofenBaseConfiguration {

    private Bundle metadata = null;

    private Context context = null;

    protected ContextMetadataConfiguration(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * returns the application manifest meta data
     */
    public Bundle getMetadata() {
        // Metadata is read once and cached; if the helper returns null, it is fetched again on the
        // next call.
        if (this.metadata == null) {
            this.metadata = ApplicationMetadataHelper.getMetadata(getContext());
        }

        return this.metadata;
    }

}
