// Stand-in for the Play Billing client (served by no registry here), under the obfuscated names that
// BillingManager calls. It answers unpaid: setup succeeds, "001_noads" is listed with a price, no
// purchase is owned and the purchase flow buys nothing. Only a test may mark a product owned (c.ownForTest).
package com.android.billingclient.api;

/** BillingResult: a() is the response code (0 OK, 1 user cancelled). */
public class g {
    private final int code;

    g(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
