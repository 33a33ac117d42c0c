// Stand-in for the Facebook Android SDK 3.x HttpMethod; plain own code.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
