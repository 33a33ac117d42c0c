package galnofen.android;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class BootTest extends GalnofenTestBase {

	@Test
	public void bootSendsInitWithHeaderAndPluginsThenEchoesSession() throws Exception {
		boot();
		assertTrue(Galnofen.isReady());
		JSONObject init = server.requests().get(0);
		assertEquals("init", init.getString("method"));
		assertEquals("galnofen.example", init.getJSONObject("header").getJSONObject("app").getString("packageName"));
		assertEquals("unity", init.getJSONObject("header").getJSONObject("via").getString("name"));
		assertTrue(init.getJSONObject("params").has("plugins"));
		assertEquals("US", Galnofen.getGeoIPLocation().getCountry());
	}
}
