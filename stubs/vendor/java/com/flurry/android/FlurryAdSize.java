// Stand-in for Flurry's ad placement sizes (com.flurry.android.FlurryAdSize, old ads API).
package com.flurry.android;

/**
 * Lacks the SDK's BANNER_BOTTOM.
 */
public enum FlurryAdSize { BANNER_TOP, FULLSCREEN }
