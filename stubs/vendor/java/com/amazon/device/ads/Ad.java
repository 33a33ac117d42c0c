// Stand-in for the Amazon Mobile Ads SDK's ad type (com.amazon.device.ads.Ad).
package com.amazon.device.ads;

public interface Ad {
}
