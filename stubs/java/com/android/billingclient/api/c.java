// Stand-in for the Play Billing client (served by no registry here), under the obfuscated names that
// BillingManager calls. It answers unpaid: setup succeeds, "001_noads" is listed with a price, no
// purchase is owned and the purchase flow buys nothing. Only a test may mark a product owned (c.ownForTest).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** BillingClient and its builder. */
public class c {
    private static final List<String> owned = new ArrayList<>();
    private l listener;

    /** For tests only: the store reports the product as bought from now on. */
    public static void ownForTest(String sku) {
        owned.add(sku);
    }

    /** For tests only: nothing is owned again. */
    public static void resetForTest() {
        owned.clear();
    }

    public static a a(Context context) {
        return new a();
    }

    public static class a {
        private final c client = new c();

        public a a() {
            return this;
        }

        public a a(l listener) {
            client.listener = listener;
            return this;
        }

        public c b() {
            return client;
        }
    }

    /** Answers on the main thread once the caller's turn ends, as the library does when its service binds. */
    public void a(final e stateListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stateListener.a(new g(0));
            }
        });
    }

    public void a(n params, o responseListener) {
        List<m> details = new ArrayList<>();
        if (params.skus.contains("001_noads")) {
            details.add(new m("001_noads", "$0.99"));
        }
        responseListener.a(new g(0), details);
    }

    public void a(String skuType, k responseListener) {
        List<j> purchases = new ArrayList<>();
        for (String sku : owned) {
            purchases.add(new j(sku));
        }
        responseListener.a(new g(0), purchases);
    }

    /**
     * Unlike the Play Billing library, no purchase screen opens here. The listener gets code 1 and
     * null purchases at once.
     */
    public g a(Activity activity, f flowParams) {
        g cancelled = new g(1);
        if (listener != null) {
            listener.a(cancelled, null);
        }
        return cancelled;
    }

    public void a(com.android.billingclient.api.a params, b responseListener) {
        responseListener.a(new g(0));
    }

    public void a() {
    }
}
