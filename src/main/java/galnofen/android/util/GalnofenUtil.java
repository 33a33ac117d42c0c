/*
 * Null-coalescing helpers that return the value when it is not null, and otherwise a fixed
 * fallback or one built on demand.
 */
package galnofen.android.util;

import java.util.concurrent.Callable;

public class GalnofenUtil {
	public static <T> T getOrElse(T val, T fallback){
		return (val == null) ? fallback : val;
	}
	
	/**
	 * The Callable runs only when val is null, so a costly default is never built otherwise; any
	 * exception it throws reaches the caller.
	 */
	public static <T> T getOrElse(T val, Callable<T> fallback) throws Exception{
		return (val == null) ? fallback.call() : val;
	}
}
