/*
 * Keeps the Application passed to onApplicationCreate and forwards that event to the
 * ApplicationLifecycleCallback found on the callback center's default and system channels.
 */
package galnofen.android.core;

import android.app.Application;

import galnofen.android.core.plugin.callbacks.ApplicationLifecycleCallback;

public class ApplicationLifecycleHandler {

    private Application application;
    private GalnofenServices services;

    public ApplicationLifecycleHandler(GalnofenServices services) {
        this.services = services;
    }

    public void onApplicationCreate(Application application) {
        // The field is set before the callback runs and stays null until this method is called.
        this.application = application;
        ApplicationLifecycleCallback callback = getCallback();
        callback.onApplicationCreate(this.application);
    }

    private ApplicationLifecycleCallback getCallback() {
        return services.getCallbackCenter().getCallback(
                ApplicationLifecycleCallback.class,
                services.getCallbackCenter().getChannelManager().getDefaultChannel(),
                services.getCallbackCenter().getChannelManager().getSystemChannel());
    }

}
