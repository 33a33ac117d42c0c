// Stand-in for NativeX's ad events (com.nativex.monetization.enums.AdEvent).
package com.nativex.monetization.enums;

public enum AdEvent { ALREADY_FETCHED, FETCHED, DISPLAYED, DISMISSED, ERROR, NO_AD }
