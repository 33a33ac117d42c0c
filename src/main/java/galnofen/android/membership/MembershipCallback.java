/*
 * Callback for membership results. Each find, create, link and unlink call on a member, and each
 * profile find or update, has its own method. Member methods receive the member, its identities,
 * the caller's cargo and a MembershipException; profile methods receive the profile, cargo and
 * exception. onMemberExpire takes only the member.
 */
package galnofen.android.membership;

import java.util.ArrayList;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.membership.exception.MembershipException;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public interface MembershipCallback extends GalnofenCallback {
	public void onMemberFind(Member member,ArrayList<Identity> identities,JSONObject cargo,MembershipException throwable);
	public void onMemberCreate(Member member,ArrayList<Identity> identities,JSONObject cargo,MembershipException throwable);
	public void onMemberLink(Member member,ArrayList<Identity> identities,JSONObject cargo,MembershipException throwable);
	public void onMemberUnlink(Member member,ArrayList<Identity> identities,JSONObject cargo,MembershipException throwable);
	public void onMemberExpire(Member member);
	public void onProfileFind(Profile profile,JSONObject cargo,MembershipException throwable);
	public void onProfileUpdate(Profile profile,JSONObject cargo,MembershipException throwable);
}
