package galnofen.android.util;

import galnofen.android.GalnofenException;

public class KeyValidation {
	
	/**
	 * Returns the trimmed key, and null passes through as null. The case-sensitive prefix check
	 * runs after trimming, so " galnofen:x" is rejected too.
	 */
	public static String validateReservedNamespace(String key) throws GalnofenException {
		if (key != null) {
			key = key.trim();
			if(key.startsWith("galnofen:")) 
				throw new GalnofenException("prefix 'galnofen:' is reserved");
		}
		return key;
	}

}
