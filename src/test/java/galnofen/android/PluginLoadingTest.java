package galnofen.android;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.plugins.FakeadPlugin;
import galnofen.android.plugins.MoreappsPlugin;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

public class PluginLoadingTest extends GalnofenTestBase {

	private static PluginManager plugins() {
		return Galnofen.getInstance().getPluginManager();
	}

	private static JSONObject json(String text) throws Exception {
		return new JSONObject(text);
	}

	@Test
	public void pluginsNamedInEnvarsLoadWithTheirEnvarsAndSystemPluginsWithout() throws Exception {
		server.app("galnofen.example").put("envars", json("{'fakead':{'count':2},'galnofen':{'plugins':{'fakead:alt':{'count':3}}}}"));
		boot();
		FakeadPlugin plain = plugins().getPlugin("fakead");
		FakeadPlugin alt = plugins().getPlugin("alt");
		assertEquals(2, plain.getEnvars().getInt("count"));
		assertEquals(3, alt.getEnvars().getInt("count"));
		assertNotSame(plain, alt);
		assertTrue(plugins().getPlugin("moreapps") instanceof MoreappsPlugin);
		List<Plugin> takeovers = plugins().getPlugins(TakeoverPlugin.class);
		assertTrue(takeovers.contains(plain) && takeovers.contains(alt) && takeovers.contains(plugins().getPlugin("moreapps")));
	}

	@Test
	public void enabledFalseKeepsPluginsOffAndAnEnvarsUpdateLoadsAgain() throws Exception {
		server.app("galnofen.example").put("envars", json("{'fakead':{'enabled':false},'moreapps':{'enabled':false},'nosuch':{}}"));
		boot();
		assertNull(plugins().getPlugin("fakead"));
		assertNull(plugins().getPlugin("nosuch"));
		// moreapps, loaded at boot before the envars came, stays cached but is off
		assertTrue(plugins().getPlugins(TakeoverPlugin.class).isEmpty());

		server.app("galnofen.example").put("envars", json("{'fakead':{},'fakead:late':{'count':5}}"));
		MethodRouter.route("getEnvars", new JSONObject(), Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
		await(() -> {
			try {
				return plugins().getPlugin("late") != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(5, ((FakeadPlugin) plugins().getPlugin("late")).getEnvars().getInt("count"));
		assertNotNull(plugins().getPlugin("fakead"));
	}
}
