// Stand-in for the Play Billing client (served by no registry here), under the obfuscated names that
// BillingManager calls. It answers unpaid: setup succeeds, "001_noads" is listed with a price, no
// purchase is owned and the purchase flow buys nothing. Only a test may mark a product owned (c.ownForTest).
package com.android.billingclient.api;

/** SkuDetails: c() the product id, b() its price. */
public class m {
    private final String sku;
    private final String price;

    m(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String b() {
        return price;
    }

    public String c() {
        return sku;
    }
}
