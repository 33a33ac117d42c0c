// Stand-in for the Facebook Android SDK 3.x OpenGraphAction; plain own code.
package com.facebook.model;

/**
 * Only getType is kept of the SDK's action properties.
 */
public interface OpenGraphAction extends GraphObject {
	String getType();
}
