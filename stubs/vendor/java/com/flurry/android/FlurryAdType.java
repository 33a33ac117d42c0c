// Stand-in for Flurry's ad types (com.flurry.android.FlurryAdType, old ads API).
package com.flurry.android;

public enum FlurryAdType { WEB_BANNER, WEB_TAKEOVER, VIDEO_TAKEOVER }
