// Stand-in for Google Play services' GooglePlayServicesNotAvailableException; plain own code.
package com.google.android.gms.common;

@SuppressWarnings("serial")
public final class GooglePlayServicesNotAvailableException extends Exception {
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
