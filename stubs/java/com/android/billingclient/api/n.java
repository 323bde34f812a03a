// Stand-in for the Play Billing client (served by no registry here), under the obfuscated names that
// BillingManager calls. It answers unpaid: setup succeeds, "001_noads" is listed with a price, no
// purchase is owned and the purchase flow buys nothing. Only a test may mark a product owned (c.ownForTest).
package com.android.billingclient.api;

import java.util.List;

/** SkuDetailsParams and its builder. */
public class n {
    final List<String> skus;

    private n(List<String> skus) {
        this.skus = skus;
    }

    public static a a() {
        return new a();
    }

    public static class a {
        private List<String> skus;

        public a a(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /**
         * Ignores the type, which the real builder keeps.
         */
        public a a(String type) {
            return this;
        }

        public n a() {
            return new n(skus);
        }
    }
}
