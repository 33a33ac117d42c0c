// Stand-in for MobileAppTracker's purchased item (com.mobileapptracker.MATEventItem).
package com.mobileapptracker;

public class MATEventItem {
    private final String item;
    private final int quantity;
    private final double unitPrice;
    private final double revenue;

    public MATEventItem(String item, int quantity, double unitPrice, double revenue) {
        this.item = item;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return item + " x" + quantity + " @" + unitPrice + " =" + revenue;
    }
}
