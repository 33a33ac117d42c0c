// Stand-in for Tapjoy's spend-points listener (com.tapjoy.TapjoySpendPointsNotifier).
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);
    void getSpendPointsResponseFailed(String error);
}
