// Stand-in for the Play Billing client (served by no registry here), under the obfuscated names that
// BillingManager calls. It answers unpaid: setup succeeds, "001_noads" is listed with a price, no
// purchase is owned and the purchase flow buys nothing. Only a test may mark a product owned (c.ownForTest).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Purchase: a() state (1 purchased), c() token, e() product ids, f() acknowledged. */
public class j {
    private final String sku;

    j(String sku) {
        this.sku = sku;
    }

    public int a() {
        return 1;
    }

    public String c() {
        return "token-" + sku;
    }

    public List<String> e() {
        return Collections.singletonList(sku);
    }

    public boolean f() {
        return true;
    }
}
