/*
 * Exposes create and find on the plugin registered as "tinyid", and at boot registers two API
 * handlers that are handed this module. When the plugin can't be obtained or its call throws
 * PluginException or ApiException, callers hear about it through onTinyIdCreate or onTinyIdFind
 * with a null result and a fixed "Internal error", sent to the system and default channels, not
 * through an exception.
 */
package galnofen.android.extensions;

import galnofen.android.Galnofen;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.plugin.PluginException;
import galnofen.android.plugins.TinyidPlugin;
import galnofen.android.tinyid.TinyIdCallback;
import galnofen.android.tinyid.exception.TinyIdException;
import galnofen.android.tinyid.impl.TinyIdCreateApiHandler;
import galnofen.android.tinyid.impl.TinyIdFindApiHandler;

public class TinyIdModule implements galnofen.android.core.module.Module {

    /**
     * Set by boot; getPlugin and getCallback dereference it, so boot must run before create or
     * find.
     */
    private Galnofen galnofen;

    public TinyIdModule() {

    }

    @Override
    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;

        this.galnofen.getGalnofenServices()
                .getApiHandlerRegistry()
                .registerApiHandler(new TinyIdCreateApiHandler(this));

        this.galnofen.getGalnofenServices()
                .getApiHandlerRegistry()
                .registerApiHandler(new TinyIdFindApiHandler(this));
    }

    public static TinyIdModule getModule() throws ModuleNotFoundException {
        try {
            return (TinyIdModule) Galnofen.getInstance().getModule(TinyIdModule.class);
        } catch (ClassCastException e) {
            // Unlike TakeoverModule.getModule, a registration of the wrong type surfaces as
            // ModuleNotFoundException.
            throw new ModuleNotFoundException(e);
        }
    }

    public TinyidPlugin getPlugin() throws PluginException {
        return galnofen.getPluginManager().getPlugin("tinyid");
    }

    public TinyIdCallback getCallback() {
        Channel defaultChannel = galnofen.getGalnofenServices()
                .getCallbackCenter()
                .getChannelManager()
                .getDefaultChannel();
        Channel systemChannel = galnofen.getGalnofenServices()
                .getCallbackCenter()
                .getChannelManager()
                .getSystemChannel();

        // The system channel is listed before the default channel here, the reverse of
        // TakeoverModule's order.
        return galnofen.getGalnofenServices()
                .getCallbackCenter()
                .getCallback(TinyIdCallback.class, systemChannel, defaultChannel);
    }

    public void create() {
        try {
            getPlugin().create();
        } catch (PluginException | ApiException e) {
            // The caught exception's details are not passed on; listeners only get the fixed
            // message.
            getCallback().onTinyIdCreate(null, new TinyIdException("Internal error"));
        }
    }

    public void find(String tinyId) {
        try {
            getPlugin().find(tinyId);
        } catch (PluginException | ApiException e) {
            // As in create, a failure to reach the plugin is reported as a null result instead of
            // being thrown.
            getCallback().onTinyIdFind(null, new TinyIdException("Internal error"));
        }
    }
}
