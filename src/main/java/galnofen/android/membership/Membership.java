/*
 * Static entry points for membership operations, each delegating to MembershipModule once Galnofen
 * is ready and the application is authorized. Every method catches any Throwable, including its
 * own authorization exception, and only logs it, so callers never see an exception. Void methods
 * then silently do nothing, getCurrentMember returns null and setCurrentMember returns false.
 * Cargo objects go to the module unchanged, and find, create, link and profile calls return
 * nothing here.
 */
package galnofen.android.membership;

import galnofen.android.Galnofen;
import galnofen.android.core.exception.ApplicationNotAuthorizedException;
import galnofen.android.extensions.MembershipModule;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public class Membership {

	private static Logger log = Logger.getLogger( Membership.class );

	public static void find(Identity identity, JSONObject cargo) {
		try {
			// isReady is tested first, so getInstance is reached only when Galnofen is ready. The
			// exception is caught just below and serves only to log the reason.
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			// Looks up a member by identity through the module.
			MembershipModule.getModule().find(identity, cargo);
		} catch (Throwable e) {
			log.e(e);
		}
	}

	/**
	 * Same check, then looks up a member by id.
	 */
	public static void find(String memberId, JSONObject cargo) {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().find(memberId, cargo);
		} catch (Throwable e) {
			log.e(e);
		}
	}

	/**
	 * Equivalent to the three-argument form with a null profile.
	 */
	public static void findOrCreate(Identity identity, JSONObject cargo) {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().findOrCreate(identity, null, cargo);
		} catch (Throwable e) {
			log.e(e);
		}
	}

	/**
	 * The profile goes to the module along with the identity; null is accepted here, as the
	 * overload above shows.
	 */
	public static void findOrCreate(Identity identity, Profile profile, JSONObject cargo) {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().findOrCreate(identity, profile, cargo);
		} catch (Throwable e) {
			log.e(e);
		}
	}

	/**
	 * Passes a null profile to the module.
	 */
	public static void create(JSONObject cargo) {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().create(null, cargo);
		} catch (Throwable e) {
			log.e(e);
		}
	}

	public static void create(Profile profile, JSONObject cargo) {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().create(profile, cargo);
		} catch (Throwable e) {
			log.e(e);
		}
	}
	
	/**
	 * A null result means either that the module returned none or that the check or call failed;
	 * the caller cannot tell which.
	 */
	public static Member getCurrentMember() {
		Member member = null;
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			member = MembershipModule.getModule().getCurrentMember();
		} catch (Throwable t) {
			log.e(t);
		}
		return member;
	}
	
	/**
	 * False covers both a false result from the module and a failed check or thrown exception.
	 */
	public static boolean setCurrentMember(Member member) {
		boolean result = false;
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			result = MembershipModule.getModule().setCurrentMember(member);
		} catch (Throwable t) {
			log.e(t);
		}
		return result;
	}
	
	/**
	 * With Galnofen not ready or unauthorized, the current member is left untouched and only a log
	 * entry results.
	 */
	public static void unsetCurrentMember() {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().unsetCurrentMember();
		} catch (Throwable t) {
			log.e(t);
		}
	}
	
	/**
	 * Links the source identity to the target member through the module; failures are only logged.
	 */
	public static void link(Member target, Identity source, JSONObject cargo) {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().link(target, source, cargo);
		} catch (Throwable t) {
			log.e(t);
		}	
	}
	
	/**
	 * Mirrors link, asking the module to detach the source identity from the target.
	 */
	public static void unlink(Member target, Identity source, JSONObject cargo) {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().unlink(target, source, cargo);
		} catch (Throwable t) {
			log.e(t);
		}	
	}

	/**
	 * Requests the profile for the given member id through the module.
	 */
	public static void findProfile(String memberId, JSONObject cargo) {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().findProfile(memberId, cargo);
		} catch (Throwable t) {
			log.e(t);
		}
	}

	/**
	 * Sends the profile to the module for the given member id.
	 */
	public static void updateProfile(String memberId, Profile profile, JSONObject cargo) {
		try {
			if (!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			MembershipModule.getModule().updateProfile(memberId, profile, cargo);
		} catch (Throwable t) {
			log.e(t);
		}
	}
}
