/*
 * Runs the Membership API against the recorded server and reads the results through the
 * MembershipCallback calls captured by next(). In each callback the last argument is the exception
 * and the one before it is the cargo, and call() requires the exception to be null. The tests
 * cover creating, finding, linking and unlinking identities, reading and updating profiles,
 * failures that still hand back the cargo, and a current member kept across a reboot until
 * sessionExpiry ends it.
 */
package galnofen.android.membership;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

import galnofen.android.Galnofen;
import galnofen.android.SocialTestBase;
import galnofen.android.membership.exception.MembershipException;

public class MembershipTest extends SocialTestBase {

	private Object[] call(String method) {
		Object[] c = next(method);
		assertNull(c[c.length - 1]);
		return c;
	}

	@SuppressWarnings("unchecked")
	private static String identities(Object[] c) {
		StringBuilder s = new StringBuilder();
		// Index 2 holds the member's identities, each written as provider:id and joined by spaces
		// with the trailing one trimmed. For example, Facebook with fb1 gives facebook:fb1, and an
		// empty list gives "".
		for (Identity i : (ArrayList<Identity>) c[2])
			s.append(i.getProvider()).append(':').append(i.getId()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void membersAreCreatedFoundLinkedAndProfiled() throws Exception {
		boot();
		listen(MembershipCallback.class);
		Profile profile = new Profile();
		profile.setName("Ann");
		Membership.create(profile, new JSONObject().put("k", 1));
		Object[] created = call("onMemberCreate");
		Member ann = (Member) created[1];
		assertEquals(1, ((JSONObject) created[3]).getInt("k"));

		Identity fb = new Identity("fb1", Identity.Provider.Facebook);
		Membership.link(ann, fb, null);
		assertEquals("facebook:fb1", identities(call("onMemberLink")));
		Membership.find(fb, null);
		assertEquals(ann, call("onMemberFind")[1]);
		// findOrCreate with an identity that is already linked finds the existing member rather
		// than creating one.
		Membership.findOrCreate(fb, null);
		assertEquals(ann, call("onMemberFind")[1]);
		// An unknown identity creates a new member with that identity already linked.
		Membership.findOrCreate(new Identity("t1", Identity.Provider.TinyId), null);
		Object[] other = call("onMemberFind");
		assertNotEquals(ann, other[1]);
		assertEquals("tinyid:t1", identities(other));
		Membership.unlink(ann, fb, null);
		assertEquals("", identities(call("onMemberUnlink")));
		// Finding by member id still works after the only identity has been unlinked.
		Membership.find(ann.getId(), null);
		assertEquals(ann, call("onMemberFind")[1]);

		Membership.findProfile(ann.getId(), null);
		assertEquals("Ann", ((Profile) call("onProfileFind")[1]).getName());
		profile.setAge("30");
		Membership.updateProfile(ann.getId(), profile, null);
		assertEquals("30", ((Profile) call("onProfileUpdate")[1]).getAge());
		Membership.findProfile(ann.getId(), null);
		assertEquals("30", ((Profile) call("onProfileFind")[1]).getAge());
	}

	@Test
	public void unknownMembersAndNamelessProfilesFailWithTheCargo() throws Exception {
		boot();
		listen(MembershipCallback.class);
		JSONObject cargo = new JSONObject().put("k", 2);
		Membership.find("nobody", cargo);
		Object[] find = next("onMemberFind");
		assertNull(find[1]);
		assertEquals(2, ((JSONObject) find[3]).getInt("k"));
		// The exception message ends with the server's error name.
		assertTrue(((MembershipException) find[4]).getMessage().endsWith("MEMBER_NOT_FOUND"));

		Membership.link(new Member("nobody"), new Identity("x", Identity.Provider.SinaWeibo), null);
		assertTrue(((MembershipException) next("onMemberLink")[4]).getMessage().endsWith("MEMBER_NOT_FOUND"));

		Profile nameless = new Profile();
		nameless.setAge("7");
		// A profile without a name is refused before any request: no hadesSetProfile is sent, and
		// the same profile and cargo objects come back with the error.
		Membership.updateProfile("m1", nameless, cargo);
		Object[] update = next("onProfileUpdate");
		assertSame(nameless, update[1]);
		assertSame(cargo, update[2]);
		assertEquals("Invalid argument ", ((MembershipException) update[3]).getMessage());
		assertEquals(0, count("hadesSetProfile"));
	}

	@Test
	public void currentMemberIsKeptAcrossABootAndExpires() throws Exception {
		// A short sessionExpiry, so that the member set here has expired by the second boot.
		server.app("galnofen.example").getJSONObject("envars").put("membership", new JSONObject().put("sessionExpiry", 4));
		boot();
		listen(MembershipCallback.class);
		Membership.create(null);
		Member member = (Member) call("onMemberCreate")[1];
		assertTrue(Membership.setCurrentMember(member));
		awaitRequest("hadesSetCurrentMember");
		JSONObject installs = server.state("galnofen.example").getJSONObject("installs");
		assertEquals(member.getId(), installs.getJSONObject(installs.keys().next()).getJSONObject("currentMember").getString("id"));

		Galnofen.purgeInstance();
		boot();
		// Right after the reboot, the member is restored from storage before its expiry is
		// reported.
		assertEquals(member, Membership.getCurrentMember());
		listen(MembershipCallback.class);
		assertEquals(member, next("onMemberExpire")[1]);
		awaitRequest("hadesUnsetCurrentMember");
		assertNull(Membership.getCurrentMember());
		// Unsetting also removes currentMember from the install's server state.
		assertFalse(server.state("galnofen.example").toString().contains("currentMember"));
	}

	@Test
	public void aLinkedIdentityIsFoundInTheMembersIdentities() throws Exception {
		boot();
		listen(MembershipCallback.class);
		Membership.create(null);
		Identity fb = new Identity("fb2", Identity.Provider.Facebook);
		Membership.link((Member) call("onMemberCreate")[1], fb, null);
		// contains depends on Identity equality between the identity passed in and the list the
		// callback returns.
		assertTrue(((ArrayList<?>) call("onMemberLink")[2]).contains(fb));
	}
}
