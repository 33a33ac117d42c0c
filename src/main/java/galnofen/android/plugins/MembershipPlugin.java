/*
 * Keeps the logged-in member and passes member queries to the API manager. setCurrentMember gives
 * the member an expiry from the "sessionExpiry" envar, which is in seconds, and reports the member
 * to the API. It resumes the expiry task when that envar is positive and stores the member's JSON
 * under "cMember" unless the envar is 0. getCurrentMember, first called from init, reloads that
 * stored JSON when the in-memory field is empty. The recurring sessionTask fires onMemberExpire
 * for an expired member and then clears it through unsetCurrentMember. The find, create, link and
 * profile methods only build a params object, with optional "cargo", and run an API command on it.
 */
package galnofen.android.plugins;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.ChannelManager;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.task.RecurringCountdown;
import galnofen.android.core.task.Task;
import galnofen.android.membership.Identity;
import galnofen.android.membership.Member;
import galnofen.android.membership.MembershipCallback;
import galnofen.android.membership.Profile;
import galnofen.android.membership.exception.MembershipException;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version="1.3",preload=true)
public class MembershipPlugin extends BaseSystemPlugin implements galnofen.android.core.plugin.interfaces.Plugin,SystemPlugin,EnvarsLifecycleCallback{
	
	private static Logger log = Logger.getLogger(MembershipPlugin.class,"membership");
	
	/**
	 * Counts down on a RecurringCountdown(2). init pauses it, setCurrentMember resumes it only
	 * when sessionExpiry is positive, and unsetCurrentMember pauses it again.
	 */
	private Task sessionTask = new Task(new RecurringCountdown(2)){ 

		@Override
		public String getName() {
			return "MembershipSessionExpiry";
		}

		@Override
		protected void execute() {
			// Nothing happens while no member is set. The member is handed to onMemberExpire
			// before it is cleared, so the callback still sees it. If the lookup or the callback
			// throws, the error is only logged and the member stays set.
			if(currentMember!=null && currentMember.isExpired()){
				try{
					log.d("current member expired");
					ChannelManager cm =getCallbackCenter().getChannelManager();
					MembershipCallback cb = (MembershipCallback) getCallbackCenter().getCallback(MembershipCallback.class, cm.getDefaultChannel(), cm.getSystemChannel());
					cb.onMemberExpire(currentMember);
					
					unsetCurrentMember();
				}
				catch(Throwable t){
					log.e(t);
				}
			}
		}
		
	};
	
	@Override
	public void init() {
		// The countdown is paused before the task is started. getCurrentMember then restores any
		// stored member through setCurrentMember, which may resume it.
		sessionTask.getCountdown().pause();
		runTask(sessionTask);
		getCurrentMember();
	}
	
	/**
	 * Turns sessionExpiry seconds into an absolute deadline in epoch milliseconds. A missing, zero
	 * or negative value gives Long.MAX_VALUE, so the member never expires. Example: 3600 read at
	 * time T gives T + 3,600,000.
	 */
	private long getEnvarsSessionExpiry(){
		long exp=getEnvars().optLong("sessionExpiry", -1);
		return exp<=0 ? Long.MAX_VALUE : System.currentTimeMillis()+(1000*exp);		
	}
	
	private boolean shouldPersistMember(){
		// A missing key reads as -1, so the member is persisted unless sessionExpiry is exactly 0.
		return getEnvars().optLong("sessionExpiry", -1)!=0;
	}
	
	private boolean shouldCheckExpiry(){
		// True only for a positive value, the same cases in which getEnvarsSessionExpiry returns a
		// finite deadline.
		return getEnvars().optLong("sessionExpiry", -1)>0;
	}

	/**
	 * Held in memory only. getCurrentMember falls back to the stored "cMember" copy while this is
	 * null.
	 */
	private Member currentMember = null;
	/**
	 * Sets the current logged in user.
	 * 
	 * @param member
	 * @throws MembershipException 
	 */
	public synchronized void setCurrentMember(Member member) throws MembershipException {
		try{
			// A null member throws here and reaches the caller wrapped as MembershipException. The
			// field is assigned before the API call and the save, so it stays set even when one of
			// them fails.
			member.setExpiry(getEnvarsSessionExpiry());
			this.currentMember = member;
			getGalnofenServices().getApiManager().execute("hadesSetCurrentMember", member.toJson());	
			log.e("set expiry %d",getEnvarsSessionExpiry());
			if(shouldCheckExpiry()){
				sessionTask.getCountdown().resume();
			}
			if(shouldPersistMember()){
				log.d("saving current member: %s",member.getId());
				saveCurrentMember(member);
			}
		}
		catch(Exception e){
			log.e("Failed to save current User",e);
			throw new MembershipException("Internal error",e);
		}
		
	}
	
	public void saveCurrentMember(Member member) {
	    try{
	        // Writes under "cMember", the key that getCurrentMember reads and that
	        // unsetCurrentMember and onEnvarsUpdate remove. Failures are only logged.
	        save("cMember", member.toJson().toString());
	    }
	    catch(Exception e){
	        log.d(e);
	    }
	}
	
	/**
	 * Clears the current logged in User.
	 */
	public synchronized void unsetCurrentMember() {
		try {
			// The countdown is paused, the field cleared and the stored "cMember" removed before
			// the API call, so all three hold even if that call fails. With no current member,
			// m.toJson() throws and no call is made.
			this.sessionTask.getCountdown().pause();
			Member m = this.currentMember;
			this.currentMember = null;
			this.remove("cMember");
			getGalnofenServices().getApiManager().execute("hadesUnsetCurrentMember", m.toJson());
		} catch (Exception e) {
			log.d("Failed to unset current User", e);
		}
	}

	/**
	 * Gets the current logged in user.
	 * 
	 * @return the current logged in user.
	 */
	public Member getCurrentMember() {
	    // Returns the in-memory member if there is one. Otherwise it parses the stored JSON and
	    // installs it through setCurrentMember, which stamps a fresh expiry from the current
	    // envars and saves it again. The result is null when nothing is stored or loading fails,
	    // and the failure is logged.
	    Member current = null;
	    try{
	        if (this.currentMember != null) {
	            current = this.currentMember;
	        }
	        else{
	            String userJsonString = (String) this.get("cMember");
	            if (userJsonString != null) {
	                setCurrentMember(new Member(new JSONObject(userJsonString)));
	            }
	            current = this.currentMember;
	        }
	        
	        current = (current == null ? null : current);
	    }
	    catch(Exception e){
	        log.e("Failed to load current User", e);
	    }
	    return current;
		
	}
	
	public void find(String memberId,JSONObject cargo) throws JSONException, MembershipException, ApiException{
		// The id goes out as "id", and cargo is added only when it is non-null.
		if(memberId ==null){
			throw new MembershipException(String.format("Invalid argument %s", "memberId"));
		}
		JSONObject params = new JSONObject();
		params.put("id", memberId);
		if(cargo!=null){
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesFindMember", params);
	}
	
	public void find(Identity identity, JSONObject cargo) throws JSONException, MembershipException, ApiException{
		JSONObject params = new JSONObject();
		// Unlike the id overload there is no argument check. A null identity fails inside
		// identity.toJson() rather than as a MembershipException.
		params.put("identity", identity.toJson());
		if(cargo!=null){
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesFindMember", params);
	}
	
	public void create(Profile profile, JSONObject cargo) throws JSONException, MembershipException, ApiException{
		JSONObject params = new JSONObject();
		// Both parts are optional, so null arguments send an empty params object.
		if(profile !=null){
			params.put("profile", profile.toJson());
		}
		if(cargo!=null){
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesCreateMember", params);
	}
	
	public void findOrCreate(Identity identity,Profile profile, JSONObject cargo) throws JSONException, MembershipException, ApiException{
		// Only identity is required; profile and cargo are added when present.
		if(identity ==null){
			throw new MembershipException(String.format("Invalid argument %s", "identity"));
		}
		JSONObject params = new JSONObject();
		params.put("identity", identity.toJson());
		if(profile !=null){
			params.put("profile", profile.toJson());
		}
		if(cargo!=null){
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesFindOrCreateMember", params);
	}

	public void link( Member member, Identity identity, JSONObject cargo) throws JSONException, ApiException, MembershipException{
		if(identity ==null || member ==null){
			throw new MembershipException(String.format("Invalid argument %s", ""));
		}
		// Params start from the member's own JSON, so its fields sit at the top level beside
		// "identity" and "cargo".
		JSONObject params = member.toJson();
		params.put("identity", identity.toJson());
		if(cargo!=null){
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesLinkIdentity", params);
	}
	
	public void unlink( Member member, Identity identity, JSONObject cargo) throws JSONException, ApiException, MembershipException{
		if(identity ==null || member ==null){
			throw new MembershipException(String.format("Invalid argument %s", ""));
		}
		// Same params layout as link, sent to hadesUnlinkIdentity.
		JSONObject params = member.toJson();
		params.put("identity", identity.toJson());
		if(cargo!=null){
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesUnlinkIdentity", params);
	}
	
	public void findProfile(String memberId, JSONObject cargo) throws MembershipException, JSONException, ApiException{
		if(memberId ==null){
			throw new MembershipException(String.format("Invalid argument %s", "memberId"));
		}
		JSONObject params = new JSONObject();
		params.put("id", memberId);
		if(cargo!=null){
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesGetProfile", params);
	}
	
	public void updateProfile(String memberId, Profile profile, JSONObject cargo) throws MembershipException, ApiException, JSONException{
		// Rejects a null id, a null profile or a profile whose name is empty.
		if( memberId ==null || profile==null || profile.getName().length()==0){
			throw new MembershipException(String.format("Invalid argument %s", ""));
		}
		JSONObject params = new JSONObject();
		params.put("id", memberId);
		params.put("profile", profile.toJson());
		if(cargo!=null){
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesSetProfile", params);
	}

	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		// Returns null, so this plugin supplies no default envars.
		return null;
	}
	
	@Override
	public void onEnvarsUpdate() {
	    // Drops the stored member once sessionExpiry becomes 0; the in-memory member is left
	    // unchanged. onEnvarsLoad runs the same check.
	    if(!shouldPersistMember()){
	        this.remove("cMember");
	    }
	}

	@Override
	public void onEnvarsLoad() {
	    onEnvarsUpdate();
	}
	
	
}
