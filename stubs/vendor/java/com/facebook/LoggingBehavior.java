// Stand-in for the Facebook Android SDK 3.x LoggingBehavior; plain own code.
package com.facebook;

public enum LoggingBehavior {
	CACHE, INCLUDE_ACCESS_TOKENS, INCLUDE_RAW_RESPONSES, REQUESTS
}
