// Stand-in for Tapjoy's award-points listener (com.tapjoy.TapjoyAwardPointsNotifier).
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {
    void getAwardPointsResponse(String currencyName, int pointTotal);
    void getAwardPointsResponseFailed(String error);
}
