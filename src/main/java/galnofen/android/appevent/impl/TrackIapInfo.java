/*
 * Mutable bean with no checks. Until a setter is called, every string is null, quantity is 0 and
 * price is 0.0. The setters accept any value.
 */
package galnofen.android.appevent.impl;

/**
 * What a purchase tracker is told of one in-app purchase.
 */
public class TrackIapInfo {
    private String packageId;
    /**
     * Held as an opaque string; nothing here parses it.
     */
    private String purchaseResponse;
    private String appStoreSku;
    private String transactionId;
    private String appStore;
    private String description;
    private String appStoreProductTitle;
    private String currency;
    /**
     * Defaults to 0 when never set, not 1, so readers should not assume one unit.
     */
    private int quantity;
    /**
     * A double, so decimal prices such as 0.99 are stored only approximately, and summing many of
     * them can drift by small fractions.
     */
    private double price;

    public String getPackageId() { return packageId; }
    public void setPackageId(String packageId) { this.packageId = packageId; }
    public String getPurchaseResponse() { return purchaseResponse; }
    public void setPurchaseResponse(String purchaseResponse) { this.purchaseResponse = purchaseResponse; }
    public String getAppStoreSku() { return appStoreSku; }
    public void setAppStoreSku(String appStoreSku) { this.appStoreSku = appStoreSku; }
    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
    public String getAppStore() { return appStore; }
    public void setAppStore(String appStore) { this.appStore = appStore; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAppStoreProductTitle() { return appStoreProductTitle; }
    public void setAppStoreProductTitle(String appStoreProductTitle) { this.appStoreProductTitle = appStoreProductTitle; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
}
