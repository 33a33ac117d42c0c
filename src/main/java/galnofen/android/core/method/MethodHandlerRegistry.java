/*
 * Concurrent map from the name returned by getMethod() to its handler; registering a second
 * handler under the same name replaces the first, unknown names return null, and a null name
 * throws NullPointerException from ConcurrentHashMap.
 */
package galnofen.android.core.method;

import java.util.concurrent.ConcurrentHashMap;

public class MethodHandlerRegistry {
	private final ConcurrentHashMap<String, MethodHandler> registry;

	public MethodHandlerRegistry() {
		registry = new ConcurrentHashMap<String, MethodHandler>();
	}

	public void registerMethodHandler(MethodHandler serviceInvocationHandler) {
		registry.put(serviceInvocationHandler.getMethod(), serviceInvocationHandler);
	}

	public MethodHandler getMethodHandler(String method){
		return registry.get(method);
	}
}
