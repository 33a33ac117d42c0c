/*
 * Checks how PluginManager loads plugins from the app's envars on the back end. Covered cases:
 * plugins named at the top level or under galnofen.plugins; a name:alias key that yields a
 * separate instance found by its alias; system plugins loaded without envars; enabled false;
 * reloading after a getEnvars call; a single load under concurrent requests; and token
 * substitution in BasePlugin.formatString. Each test puts the envars on the server before boot(),
 * since the SDK fetches them while booting.
 */
package galnofen.android;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.plugins.FakeadPlugin;
import galnofen.android.plugins.MoreappsPlugin;
import galnofen.android.plugins.SessionClockPlugin;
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
		// The fakead:alt key under galnofen.plugins gives a second FakeadPlugin registered as alt,
		// with count 3, while the top-level fakead entry gives the plain one with count 2;
		// org.json accepts the single-quoted keys.
		server.app("galnofen.example").put("envars", json("{'fakead':{'count':2},'galnofen':{'plugins':{'fakead:alt':{'count':3}}}}"));
		boot();
		FakeadPlugin plain = plugins().getPlugin("fakead");
		FakeadPlugin alt = plugins().getPlugin("alt");
		assertEquals(2, plain.getEnvars().getInt("count"));
		assertEquals(3, alt.getEnvars().getInt("count"));
		assertNotSame(plain, alt);
		// moreapps and sessionClock are absent from the envars, yet they are loaded.
		assertTrue(plugins().getPlugin("moreapps") instanceof MoreappsPlugin);
		assertTrue(plugins().getPlugin("sessionClock") instanceof SessionClockPlugin);
		// getPlugins by interface returns every loaded plugin that implements TakeoverPlugin,
		// including both fakead instances.
		List<Plugin> takeovers = plugins().getPlugins(TakeoverPlugin.class);
		assertTrue(takeovers.contains(plain) && takeovers.contains(alt) && takeovers.contains(plugins().getPlugin("moreapps")));
	}

	@Test
	public void enabledFalseKeepsPluginsOffAndAnEnvarsUpdateLoadsAgain() throws Exception {
		server.app("galnofen.example").put("envars", json("{'fakead':{'enabled':false},'moreapps':{'enabled':false},'nosuch':{}}"));
		boot();
		assertNull(plugins().getPlugin("fakead"));
		// nosuch names no plugin class and must give null rather than an error.
		assertNull(plugins().getPlugin("nosuch"));
		// moreapps, loaded at boot before the envars came, stays cached but is off
		assertTrue(plugins().getPlugins(TakeoverPlugin.class).isEmpty());

		// Replacing the envars on the server changes nothing until the SDK asks again; routing
		// getEnvars makes it fetch them, after which the new alias late is loaded.
		server.app("galnofen.example").put("envars", json("{'fakead':{},'fakead:late':{'count':5}}"));
		MethodRouter.route("getEnvars", new JSONObject(), Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
		// getPlugin is declared to throw, so the lambda wraps it in an AssertionError.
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

	@Test
	public void aPluginAskedForOnTwoThreadsAtOnceLoadsOnce() throws Exception {
		server.app("galnofen.example").put("envars", json("{'fakead':{}}"));
		boot();
		// loading signals that the first thread is inside init, and release keeps init open so the
		// second request arrives while the first load is still running.
		CountDownLatch loading = new CountDownLatch(1), release = new CountDownLatch(1);
		AtomicInteger inits = new AtomicInteger();
		// onInit is a static hook on FakeadPlugin, so the finally block clears it for later tests.
		FakeadPlugin.onInit = () -> {
			inits.incrementAndGet();
			loading.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		};
		ExecutorService threads = Executors.newFixedThreadPool(2);
		try {
			Future<Plugin> first = threads.submit(() -> plugins().<Plugin>getPlugin("fakead"));
			assertTrue(loading.await(5, TimeUnit.SECONDS));
			Future<Plugin> second = threads.submit(() -> plugins().<Plugin>getPlugin("fakead"));
			// Gives the second thread time to reach getPlugin while init is blocked; this makes
			// the overlap likely but does not prove it.
			Thread.sleep(300);
			release.countDown();
			assertSame(first.get(), second.get());
			// One init and the same instance show that the second caller waited for the first load
			// instead of starting its own.
			assertEquals(1, inits.get());
		} finally {
			FakeadPlugin.onInit = null;
			threads.shutdown();
		}
	}

	@Test
	public void formatStringKeepsDollarsAndBackslashesOfTokenValues() throws Exception {
		class Formatter extends BasePlugin {
			public void init() {
			}

			String format(JSONObject json) {
				return formatString("msg", json);
			}
		}
		// The token value is $5 and one backslash (the Java literal \\\\ becomes JSON \\, which is
		// one backslash); the expected text shows both characters kept as they are, not treated as
		// replacement syntax.
		assertEquals("Pay $5 \\ now", new Formatter().format(json("{'msg':'Pay {price} now','price':'$5 \\\\'}")));
	}
}
