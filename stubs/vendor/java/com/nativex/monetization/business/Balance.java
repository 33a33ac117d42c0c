// Stand-in for NativeX's currency balance (com.nativex.monetization.business.Balance).
package com.nativex.monetization.business;

public class Balance {
    private final String amount;

    public Balance(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
