/*
 * Base for social-callback tests. listen registers a proxy of a GalnofenCallback interface through
 * Galnofen.addCallback and logs each call as an array of its method name followed by its
 * arguments. next waits for the first logged call of a method and removes it from the log. The log
 * is locked on every access because both the SDK's threads and the test thread touch it.
 */
package galnofen.android;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Records the calls of the social callbacks: each as {method, args...}. */
public abstract class SocialTestBase extends GalnofenTestBase {

	protected final List<Object[]> calls = new ArrayList<>();

	protected <T extends galnofen.android.core.callback.GalnofenCallback> T listen(Class<T> type) {
		T cb = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			// Object methods are answered here, with equals as identity, so that they are never
			// logged as callback calls.
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
			// A call with no arguments has args null, which gives an array holding only the name.
			Object[] call = new Object[1 + (args == null ? 0 : args.length)];
			call[0] = m.getName();
			if (args != null)
				System.arraycopy(args, 0, call, 1, args.length);
			synchronized (calls) {
				calls.add(call);
			}
			return null;
		}));
		Galnofen.addCallback(cb);
		return cb;
	}

	/** Waits for the next call of the method and gives it. */
	protected Object[] next(String method) {
		// A one-element array lets the lambda hand the found call out to the caller.
		Object[][] found = new Object[1][];
		await(() -> {
			synchronized (calls) {
				for (Object[] c : calls)
					if (c[0].equals(method)) {
						// Removing the call, so that a second next for the same method waits for a
						// later call; changing the list inside the loop is allowed only because
						// the loop returns at once.
						calls.remove(c);
						found[0] = c;
						return true;
					}
			}
			return false;
		});
		return found[0];
	}
}
