/*
 * Creates an id, finds it, then asks for an unknown one. Each recorded call is the method name,
 * the id and the error.
 */
package galnofen.android.tinyid;

import static org.junit.Assert.*;

import org.junit.Test;

import galnofen.android.tinyid.exception.TinyIdException;

import galnofen.android.SocialTestBase;

public class TinyIdTest extends SocialTestBase {

	@Test
	public void createdIdIsFoundAndUnknownIdFails() {
		boot();
		listen(TinyIdCallback.class);
		TinyId.create();
		Object[] created = next("onTinyIdCreate");
		assertNull(created[2]);
		TinyId.find((String) created[1]);
		assertArrayEquals(new Object[] {"onTinyIdFind", created[1], null}, next("onTinyIdFind"));

		TinyId.find("NOSUCH");
		Object[] unknown = next("onTinyIdFind");
		assertNull(unknown[1]);
		// An unknown id gives no id and an error whose message ends in the server's code.
		assertTrue(((TinyIdException) unknown[2]).getMessage().endsWith("TINYID_NOT_FOUND"));
	}
}
