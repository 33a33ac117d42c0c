// Stand-in for Tapjoy's points balance listener (com.tapjoy.TapjoyNotifier).
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);
    void getUpdatePointsFailed(String error);
}
