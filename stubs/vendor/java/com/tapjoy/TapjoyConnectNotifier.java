// Stand-in for Tapjoy's connect listener (com.tapjoy.TapjoyConnectNotifier).
package com.tapjoy;

public interface TapjoyConnectNotifier {
    void connectSuccess();
    void connectFail();
}
