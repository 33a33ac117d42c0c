/*
 * Covers the life of a Galnofen instance: boot and the init request it sends, calls made before
 * boot, and lifecycle forwarding to callbacks. It also covers callback channels and persistence of
 * the store and device id across a purge and reboot. A few TaskThreadpoolExecutor, Task and
 * CallbackCenter edge cases close it out. Most tests boot through the base class and read the test
 * server's request log.
 */
package galnofen.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import galnofen.android.app.AppLaunchCallback;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.concurrent.TaskThreadpoolExecutor;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.ApplicationLifecycleCallback;
import galnofen.android.core.services.Store;
import galnofen.android.core.task.Task;
import galnofen.android.core.task.TaskRunner;

public class BootTest extends GalnofenTestBase {

	@Test
	public void bootSendsInitWithUnityHeaderAndPluginsAndKeepsTheSession() throws Exception {
		boot();
		assertTrue(Galnofen.isReady());
		// The first logged request is init: its header names the app package and the via
		// integration, and its params list plugins and a newInstall flag.
		JSONObject init = server.requests().get(0);
		assertEquals("init", init.getString("method"));
		JSONObject header = init.getJSONObject("header");
		assertEquals("galnofen.example", header.getJSONObject("app").getString("packageName"));
		assertEquals("unity", header.getJSONObject("via").getString("name"));
		assertTrue(init.getJSONObject("params").getJSONArray("plugins").length() > 0);
		assertTrue(init.getJSONObject("params").has("newInstall"));
		// The geo location values are the ones the test server supplies.
		assertEquals("US", Galnofen.getGeoIPLocation().getCountry());
		assertEquals("Springfield", Galnofen.getGeoIPLocation().getCity());
	}

	@Test
	public void callsBeforeBootAreIgnoredAndBootWithAContextReadsTheManifest() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		List<String> calls = new ArrayList<>();
		// Before boot these calls have no effect, and the getters below return null.
		Galnofen.onStart(activity);
		Galnofen.onSaveInstanceState(new Bundle());
		// A callback added before boot is not kept: after boot, the onResume below still leaves
		// calls empty.
		Galnofen.addCallback(recorder(ActivityLifecycleCallback.class, calls));
		assertFalse(Galnofen.isReady());
		assertNull(Galnofen.getCargo());
		assertNull(Galnofen.getOptOut());
		assertNull(Galnofen.getEnvars());

		Galnofen.boot(RuntimeEnvironment.getApplication());
		assertTrue(Galnofen.isReady());
		Galnofen.onResume(activity);
		assertTrue(calls.isEmpty());
		// Booting from the Application alone still sends init.
		awaitRequest("init");
		assertEquals("unity", server.requests().get(0).getJSONObject("header").getJSONObject("via").getString("name"));
	}

	@Test
	public void lifecycleReachesActivityAndApplicationCallbacks() throws Exception {
		boot();
		List<String> calls = new ArrayList<>();
		Galnofen.addCallback(recorder(ActivityLifecycleCallback.class, calls));
		Galnofen.addCallback(recorder(ApplicationLifecycleCallback.class, calls));
		controller.pause().stop().restart().resume();
		Galnofen.onActivityResult(controller.get(), 7, Activity.RESULT_OK, null);
		Galnofen.onSaveInstanceState(new Bundle());
		Galnofen.onApplicationCreate(RuntimeEnvironment.getApplication());
		controller.pause().stop().destroy();
		// Keeps only the method name before the first ':' of each recorded call.
		calls.replaceAll(call -> call.split(":")[0]);
		assertEquals("[onPause, onStop, onStart, onResume, onActivityResult, onSaveInstanceState, onApplicationCreate, onPause, onStop, onDestroy]",
				calls.toString());
	}

	@Test
	public void addSetAndRemoveCallbackOnDefaultAndNamedChannels() throws Exception {
		boot();
		List<String> first = new ArrayList<>(), second = new ArrayList<>(), launches = new ArrayList<>();
		ActivityLifecycleCallback a = recorder(ActivityLifecycleCallback.class, first);
		ActivityLifecycleCallback b = recorder(ActivityLifecycleCallback.class, second);
		Galnofen.addCallback(a, "level");
		// After setCallback(b), only b hears the pause, although a was added under "level".
		Galnofen.setCallback(b);
		Galnofen.onPause(controller.get());
		assertEquals(0, first.size());
		assertEquals(1, second.size());

		Galnofen.addCallback(a, "level");
		Galnofen.removeCallback(b);
		// Re-adding a and removing b makes a hear the next pause.
		Galnofen.onPause(controller.get());
		assertEquals(1, first.size());
		assertEquals(1, second.size());
		Galnofen.removeCallback(a, "level");
		// Removing a from "level" alone does not stop it hearing pauses; its count still rises to
		// 2.
		Galnofen.onPause(controller.get());
		assertEquals(2, first.size());
		Galnofen.removeCallback(a);
		// Only removeCallback(a) stops it, so the count stays at 2.
		Galnofen.onPause(controller.get());
		assertEquals(2, first.size());

		Galnofen.addCallback(recorder(AppLaunchCallback.class, launches));
		// An AppLaunchCallback added after boot is still told of the launch once.
		assertEquals(1, launches.size());
	}

	@Test
	public void storeAndDeviceIdSurviveANewBootAndTheStoreIsEncryptedWithTheKey() throws Exception {
		boot();
		String installId = Galnofen.getDeviceId().getJson().getString("installId");
		Store store = Galnofen.getInstance().getGalnofenServices().getStore();
		store.save("secret", "plain-value", this);
		// The raw store file under persistentStore named BootTest must not contain the saved text,
		// while the reboot below reads the value back intact.
		assertFalse(new String(java.nio.file.Files.readAllBytes(
				new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "galnofen/persistentStore/BootTest").toPath()))
				.contains("plain-value"));
		JSONObject firstInit = server.requests().get(0).getJSONObject("params");
		TaskRunner runner = Galnofen.getInstance().getGalnofenServices().getTaskrunner();

		// Purging ends the instance and shuts down its task runner's pool.
		Galnofen.purgeInstance();
		assertFalse(Galnofen.isReady());
		assertTrue(runner.getThreadpoolExecutor().isShutdown());

		int before = server.requests().size();
		boot();
		// The store contents and the install id survive the reboot.
		assertEquals("plain-value", Galnofen.getInstance().getGalnofenServices().getStore().get("secret", this));
		assertEquals(installId, Galnofen.getDeviceId().getJson().getString("installId"));
		// newInstall appears only in the first init's params, not in the init sent after the
		// reboot.
		assertTrue(firstInit.has("newInstall"));
		assertEquals("init", server.requests().get(before).getString("method"));
		assertFalse(server.requests().get(before).getJSONObject("params").has("newInstall"));
	}

	/**
	 * Wraps a Runnable as a named Task for the executor and task tests.
	 */
	private static Task task(String name, Runnable body) {
		return new Task() {
			@Override
			protected void execute() {
				body.run();
			}

			@Override
			public String getName() {
				return name;
			}
		};
	}

	@Test
	public void aShutDownPoolTakesFurtherTasksWithoutHanging() throws Exception {
		TaskThreadpoolExecutor pool = new TaskThreadpoolExecutor(1, 1, 1, TimeUnit.SECONDS);
		pool.shutdown();
		// Submitting runs on its own thread, so a hang shows up as a live thread after the
		// five-second join instead of blocking the test.
		Thread caller = new Thread(() -> {
			pool.execute(task("a", () -> {}));
			pool.execute(task("b", () -> {}));
		});
		caller.start();
		caller.join(5000);
		assertFalse(caller.isAlive());
	}

	@Test
	public void aTaskThatThrowsStillRunsTheNextTime() {
		// An array so the lambda can count runs.
		int[] runs = { 0 };
		Task task = task("flaky", () -> {
			if (runs[0]++ == 0)
				throw new IllegalStateException("first run fails");
		});
		// The exception from the first run propagates, yet the task runs again and the counter
		// reaches 2.
		assertThrows(IllegalStateException.class, task::run);
		task.run();
		assertEquals(2, runs[0]);
	}

	@Test
	public void aCallbackProxyCanBePrintedAndKeptInASet() {
		// The callback handed out is a proxy, so toString, hashCode and equals go through it and
		// must still behave for a HashSet.
		AppLaunchCallback proxy = new CallbackCenter(RuntimeEnvironment.getApplication()).getCallback(AppLaunchCallback.class);
		Set<Object> set = new HashSet<>();
		assertTrue(set.add(proxy));
		assertTrue(set.contains(proxy));
		assertNotNull(String.valueOf(proxy));
	}
}
