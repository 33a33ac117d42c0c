/*
 * Gives the app member operations, such as find, create, identity linking, profiles and the
 * current member, by calling the plugin registered as "membership", and at boot registers API
 * handlers that call back into this module. The asynchronous operations return nothing. On success
 * this module calls no callback. On failure, a JSONException, ApiException or MembershipException
 * becomes a MembershipException, which is passed to the MembershipCallback with null results and
 * the caller's cargo. A PluginException from the plugin lookup is not caught and reaches the
 * caller. boot must run first, because galnofen is null until then.
 */
package galnofen.android.extensions;

import galnofen.android.Galnofen;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.ChannelManager;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.module.Module;
import galnofen.android.core.plugin.PluginException;
import galnofen.android.membership.Identity;
import galnofen.android.membership.Member;
import galnofen.android.membership.MembershipCallback;
import galnofen.android.membership.Profile;
import galnofen.android.membership.exception.MembershipException;
import galnofen.android.membership.impl.HadesCreateMemberApiHandler;
import galnofen.android.membership.impl.HadesFindMemberApiHandler;
import galnofen.android.membership.impl.HadesFindOrCreateMemberApiHandler;
import galnofen.android.membership.impl.HadesGetProfileApiHandler;
import galnofen.android.membership.impl.HadesLinkIdentityApiHandler;
import galnofen.android.membership.impl.HadesSetCurrentMemberApiHandler;
import galnofen.android.membership.impl.HadesSetProfileApiHandler;
import galnofen.android.membership.impl.HadesUnlinkIdentityApiHandler;
import galnofen.android.membership.impl.HadesUnsetCurrentMemberApiHandler;
import galnofen.android.plugins.MembershipPlugin;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipModule implements Module{
	/**
	 * Every plugin and callback lookup goes through this field, so any call made before boot
	 * throws NullPointerException.
	 */
	private Galnofen galnofen;
	private Logger log = Logger.getLogger(MembershipModule.class);
	

	@Override
	public void boot(Galnofen galnofen) {
		// Seven of the nine handlers below receive this module, and the two current-member
		// handlers take no argument.
		this.galnofen = galnofen;
		this.galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new HadesCreateMemberApiHandler(this));
		this.galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new HadesFindOrCreateMemberApiHandler(this));
		this.galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new HadesFindMemberApiHandler(this));
		this.galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new HadesLinkIdentityApiHandler(this));
		this.galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new HadesUnlinkIdentityApiHandler(this));
		this.galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new HadesSetCurrentMemberApiHandler());
		this.galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new HadesUnsetCurrentMemberApiHandler());
		this.galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new HadesGetProfileApiHandler(this));
		this.galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new HadesSetProfileApiHandler(this));
	}
	
	/**
	 * Looked up again on each use, passing the callback center's default channel and system
	 * channel.
	 */
	public MembershipCallback getCallback() {
		ChannelManager channelManager = galnofen.getGalnofenServices().getCallbackCenter().getChannelManager();
		return galnofen.getGalnofenServices().getCallbackCenter()
                .getCallback(MembershipCallback.class, channelManager.getDefaultChannel(), channelManager.getSystemChannel());
	}	
	
	public static MembershipModule getModule() throws ModuleNotFoundException{
		try{
			return (MembershipModule) Galnofen.getInstance().getModule(MembershipModule.class);
		}catch(ClassCastException e){
			throw new ModuleNotFoundException(e);
		}
	}
	
	public void find(String memberId, JSONObject cargo) throws PluginException{
		// ex stays null on success, so the callback below fires only for a failure. JSONException
		// and ApiException are wrapped with the message "Internal error" and the original as
		// cause, and a MembershipException is kept as it is.
		MembershipException ex = null;
		try{
			getPlugin().find(memberId, cargo);
		}catch(JSONException e){
			ex = new MembershipException("Internal error",e);
		}catch (MembershipException e) {
			ex = e;
		} catch (ApiException e) {
			ex = new MembershipException("Internal error",e);
		}
	
		if(ex != null){
			// Both result arguments are null, and the cargo is handed back unchanged.
			getCallback().onMemberFind(null, null, cargo, ex);
		}
	}
	
	/**
	 * The identity variant uses the same flow and also reports through onMemberFind.
	 */
	public void find(Identity identity, JSONObject cargo) throws PluginException{
		MembershipException ex = null;
		try{
			getPlugin().find(identity,cargo);
		}catch(JSONException e){
			ex = new MembershipException("Internal error",e);
		}catch (MembershipException e) {
			ex = e;
		} catch (ApiException e) {
			ex = new MembershipException("Internal error",e);
		}
		
		if(ex != null){			
			getCallback().onMemberFind(null, null, cargo, ex);			
		}
		
	}
	
	public void create(Profile profile, JSONObject cargo) throws PluginException{
		MembershipException ex = null;
		try{
			getPlugin().create(profile, cargo);
		}catch(JSONException e){
			ex = new MembershipException("Internal error",e);
		}catch (MembershipException e) {
			ex = e;
		} catch (ApiException e) {
			ex = new MembershipException("Internal error",e);
		}
		if(ex != null){
			// A failed create is reported through onMemberCreate with null results.
			getCallback().onMemberCreate(null, null, cargo, ex);
		}
	}
	
	public void findOrCreate(Identity identity, Profile profile, JSONObject cargo) throws PluginException{
		MembershipException ex = null;
		try{
			getPlugin().findOrCreate(identity, profile,cargo);
		}catch(JSONException e){
			ex = new MembershipException("Internal error",e);
		}catch (MembershipException e) {
			ex = e;
		} catch (ApiException e) {
			ex = new MembershipException("Internal error",e);
		}
		if(ex != null){
			// A failed findOrCreate is reported through onMemberFind, not onMemberCreate.
			getCallback().onMemberFind(null, null, cargo, ex);
		}
	}	
	
	/**
	 * Unlike the operations above, this catches nothing and calls no callback.
	 */
	public Member getCurrentMember() throws PluginException {
		return getPlugin().getCurrentMember();
	}	
	
	/**
	 * Synchronous: a MembershipException is logged and turned into false, and true means the
	 * plugin call returned normally.
	 */
	public boolean setCurrentMember(Member member) throws PluginException {
	    try {
	        getPlugin().setCurrentMember(member);
	    } catch(MembershipException e) {
	        log.e("Set current memeber fail", e);
	        return false;
	    }
	    
	    return true;
	}	
	
	public void unsetCurrentMember() throws PluginException {
	    getPlugin().unsetCurrentMember();
	}	
	
	/**
	 * The catch order differs from find, but each exception is mapped the same way and the failure
	 * goes to onMemberLink.
	 */
	public void link(Member member, Identity identity, JSONObject cargo) throws PluginException{
		MembershipException ex = null;
		try{
			getPlugin().link(member, identity, cargo);			
		}catch(JSONException e){
			ex = new MembershipException("Internal error",e);
		}catch(ApiException e){
			ex = new MembershipException("Internal error",e);
		}catch (MembershipException e) {
			ex = e;
		}
		
		if(ex != null){
			getCallback().onMemberLink(null, null, cargo, ex);
		}
			
	}
	
	public void unlink(Member member, Identity identity, JSONObject cargo) throws PluginException{
		MembershipException ex = null;
		try{
			getPlugin().unlink(member, identity, cargo);
		}catch(JSONException e){
			ex = new MembershipException("Internal error",e);
		}catch(ApiException e){
			ex = new MembershipException("Internal error",e);
		}catch (MembershipException e) {
			ex = e;
		}
		
		if(ex != null){
			// A failed unlink goes to onMemberUnlink with null results and the original cargo.
			getCallback().onMemberUnlink(null, null, cargo, ex);			
		}
			
	}	
	public void findProfile(String memberid, JSONObject cargo) throws PluginException{
		MembershipException ex = null;
		try{
			getPlugin().findProfile(memberid, cargo);				
		}catch(JSONException e){
			ex = new MembershipException("Internal error",e);
		}catch(ApiException e){
			ex = new MembershipException("Internal error",e);
		}catch (MembershipException e) {
			ex = e;
		}
		
		if(ex != null){
			// onProfileFind takes no member argument, so it gets a null profile, the cargo and the
			// error.
			getCallback().onProfileFind(null, cargo, ex);
		}
	}
	
	public void updateProfile(String memberId, Profile profile, JSONObject cargo) throws PluginException{
		MembershipException ex = null;
		try{
			getPlugin().updateProfile(memberId, profile, cargo);				
		}catch(JSONException e){
			ex = new MembershipException("Internal error",e);
		}catch(ApiException e){
			ex = new MembershipException("Internal error",e);
		}catch (MembershipException e) {
			ex = e;
		}
		
		if(ex != null){
			// Unlike the other failure paths, this passes back the caller's own profile instead of
			// null.
			getCallback().onProfileUpdate(profile, cargo, ex);
		}
	}	
	
	/**
	 * The plugin registered as "membership" is looked up again on every call, and a
	 * PluginException from the lookup propagates through every public method that declares it.
	 */
	private MembershipPlugin getPlugin() throws PluginException{
		return galnofen.getPluginManager().getPlugin("membership");
	}	

}
