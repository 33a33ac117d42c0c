// Stand-in for Google Play services ads' request (com.google.android.gms.ads.AdRequest, legacy API),
// with only the members Galnofen's AdmobPlugin uses.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final String DEVICE_ID_EMULATOR = "emulator";

    final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {
        private final Set<String> testDevices = new HashSet<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }

    /** Tells the listener how a request for the ad unit ends: a missing ad unit is an invalid request. */
    static void answer(final String adUnitId, final AdListener listener, final Runnable onLoaded) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                // Any non-empty ad unit loads here with no network, so the no-fill, network and
                // internal error codes are never given, unlike the SDK.
                if (adUnitId == null || adUnitId.length() == 0) {
                    listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                } else {
                    onLoaded.run();
                    listener.onAdLoaded();
                }
            }
        });
    }
}
