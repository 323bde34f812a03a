// Stand-in for the Play Billing client (served by no registry here), under the obfuscated names that
// BillingManager calls. It answers unpaid: setup succeeds, "001_noads" is listed with a price, no
// purchase is owned and the purchase flow buys nothing. Only a test may mark a product owned (c.ownForTest).
package com.android.billingclient.api;

/** AcknowledgePurchaseParams and its builder. */
public class a {
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        public Builder a(String purchaseToken) {
            return this;
        }

        public com.android.billingclient.api.a a() {
            return new com.android.billingclient.api.a();
        }
    }
}
