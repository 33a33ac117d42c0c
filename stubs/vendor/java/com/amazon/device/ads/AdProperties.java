// Stand-in for the Amazon Mobile Ads SDK's loaded-ad properties (com.amazon.device.ads.AdProperties).
package com.amazon.device.ads;

public class AdProperties {
    AdProperties() {
    }
}
