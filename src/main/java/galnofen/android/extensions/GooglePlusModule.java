package galnofen.android.extensions;

import com.google.android.gms.common.api.GoogleApiClient;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.module.Module;
import galnofen.android.googleplus.impl.GooglePlusMethodHandler;
import galnofen.android.plugins.GoogleplusPlugin;
import galnofen.android.util.Logger;

/**
 * Each method looks up the "googleplus" plugin on every call and lets GalnofenException reach the
 * caller, unlike FacebookModule, which logs it.
 */
public class GooglePlusModule implements Module{
	private static Logger log = new Logger(GooglePlusModule.class);
	
	private Galnofen galnofen = null;	
	
	@Override
	public void boot(Galnofen galnofen) {
		// galnofen is set before the handler is registered, so the module can already look up
		// plugins once the handler can reach it.
		this.galnofen = galnofen;		
		this.galnofen.getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(new GooglePlusMethodHandler(this));
		log.d("Starting Google Plus module");
	}
	
	public static GooglePlusModule getModule() throws ModuleNotFoundException{
		try{
			// A ClassCastException from the lookup is turned into ModuleNotFoundException.
			return (GooglePlusModule) Galnofen.getInstance().getModule(GooglePlusModule.class);
		}catch(ClassCastException e){
			throw new ModuleNotFoundException(e);
		}
	}
	
	public void login() throws GalnofenException {
		GoogleplusPlugin plugin = (GoogleplusPlugin) galnofen.getPluginManager().getPlugin("googleplus");	
		plugin.login();
	}	
	
	public void logout(boolean revoke) throws GalnofenException{
		GoogleplusPlugin plugin = (GoogleplusPlugin) galnofen.getPluginManager().getPlugin("googleplus");
		plugin.logout(revoke);
	}
	
	public boolean isLoggedIn() throws GalnofenException {
		GoogleplusPlugin plugin = (GoogleplusPlugin) galnofen.getPluginManager().getPlugin("googleplus");
		return plugin.isLoggedIn();
	}
	
	public void loadPlusOneButton(String url) throws GalnofenException{	    
	    GoogleplusPlugin plugin = (GoogleplusPlugin) galnofen.getPluginManager().getPlugin("googleplus");
	    plugin.loadPlusOneButton(url);
	}
	
	public GoogleApiClient getPlusClient() throws GalnofenException{
		GoogleplusPlugin plugin = (GoogleplusPlugin) galnofen.getPluginManager().getPlugin("googleplus");
		return plugin.getPlusClient();
	}

}
