// Stand-in for the Facebook Android SDK 3.x SessionState; plain own code.
package com.facebook;

/**
 * Lacks the SDK's isOpened and isClosed; ask the Session instead.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
