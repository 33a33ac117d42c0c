// Stand-in for the Amazon Mobile Ads SDK's targeting options (com.amazon.device.ads.AdTargetingOptions).
package com.amazon.device.ads;

public class AdTargetingOptions {
}
