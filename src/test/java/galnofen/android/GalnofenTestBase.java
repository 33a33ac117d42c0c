/*
 * Shared JUnit base under Robolectric. Each test gets its own BackendServer, whose URL replaces
 * the SDK's default API URLs, and the Galnofen singleton is purged when the test ends. Tests call
 * boot() to start ExampleActivity and wait until the init request has been answered and an API
 * session exists. All the wait helpers pump the main looper in 20 ms steps, because SDK replies
 * are handled on the API thread pool and then post work to the main thread. awaitReplies reads
 * that pool by reflection to tell when nothing is left in flight, and recorder builds proxy
 * callbacks that log their calls as strings.
 */
package galnofen.android;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import galnofen.android.core.api.Api;
import galnofen.example.ExampleActivity;
import stubs.backend.BackendServer;
import stubs.runtime.ApkSourceDir;

/**
 * Boots the SDK as the example game does, against a fresh back-end stand-in for each test.
 * Galnofen is a process-wide singleton, so each test ends with purgeInstance().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GalnofenTestBase {

	protected BackendServer server;
	protected ActivityController<ExampleActivity> controller;

	@Before
	public void startBackend() throws Exception {
		// Setting SHOW_LOG in the environment sends Robolectric's captured log output to standard
		// output.
		if (System.getenv("SHOW_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		server = new BackendServer().start();
		// The default URL list is shared static state, so it is cleared first; otherwise a URL
		// from an earlier test's server would stay in it.
		Api.getDefaultUrls().clear();
		Api.getDefaultUrls().add(URI.create(server.getUrl()));
		ApkSourceDir.install();
	}

	@After
	public void stopAll() {
		// Purging before the server stops means the next test's boot() starts with no Galnofen
		// instance left from this one.
		Galnofen.purgeInstance();
		server.stop();
	}

	/** Starts ExampleActivity (which boots the SDK) and waits for the init reply. */
	protected ExampleActivity boot() {
		controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		// The init request reaching the server is not enough, because the session is set only
		// after its reply is handled, so the next line polls for the session.
		awaitRequest("init");
		await(() -> Galnofen.getInstance().getGalnofenServices().getApiManager().getApiSessionManager().getApiSession() != null);
		return controller.get();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected static void await(BooleanSupplier condition) {
		// Deadline of 10000 ms; the condition is checked once more after each looper pass, so it
		// can still succeed on the last pass before fail().
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The main looper is idled first so that anything the SDK posted has run before the
			// condition is checked.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A callback of the given interface that records "method" or "method:arg0" for each call, for a
	 * test to add with Galnofen.addCallback.
	 */
	@SuppressWarnings("unchecked")
	protected static <T> T recorder(Class<T> type, List<String> calls) {
		// equals, hashCode and toString are answered here so that storing the proxy in collections
		// records nothing; every other method is logged and returns null.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return type.getSimpleName() + " recorder";
			default:
				// Only the first argument is kept: a call onFoo("x", 2) is logged as "onFoo:x",
				// and a call with no arguments as "onFoo".
				calls.add(args == null || args.length == 0 ? method.getName() : method.getName() + ":" + args[0]);
				return null;
			}
		});
	}

	/** Number of requests of the method the back end has received. */
	protected int count(String method) {
		// Counts every request the server has logged since it started whose method field matches;
		// a request without that field yields an empty string and so never matches a non-empty
		// name.
		return (int) server.requests().stream().filter(r -> method.equals(r.optString("method"))).count();
	}

	/** Waits for a request of the method to reach the back end, and for its reply to be handled. */
	protected void awaitRequest(String method) {
		// The count only shows that the request left the SDK; awaitReplies then waits until its
		// reply has been processed.
		await(() -> count(method) > 0);
		awaitReplies();
	}

	/**
	 * Waits until the SDK's API pool neither runs nor holds a call, so each reply received so far
	 * has been handled, then runs the main looper a while for what the handlers posted.
	 */
	protected static void awaitReplies() {
		ThreadPoolExecutor pool;
		try {
			// The pool is a private field of Galnofen, read by reflection; if the field is
			// renamed, every test that waits for replies throws IllegalStateException here.
			Field field = Galnofen.class.getDeclaredField("apiThreadPoolExecutor");
			field.setAccessible(true);
			pool = (ThreadPoolExecutor) field.get(Galnofen.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Both checks are needed: getActiveCount covers tasks that are running, and the queue
		// covers tasks not yet started.
		await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// Handlers may post more work to the main thread after the pool goes idle, so the looper
		// runs for a further 300 ms.
		idleFor(300);
	}

	/** Runs the main looper for the given time, so replies in flight are handled. */
	protected static void idleFor(long millis) {
		// Unlike await, this has no condition and always runs for the full time, so it also suits
		// checks that something did not happen.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
