/*
 * Stand-in for the billing library's purchase: b() its products, c() its state (1 purchased),
 * d() its token, f() whether it has been acknowledged.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String product;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String product, String purchaseToken) {
        this.product = product;
        this.purchaseToken = purchaseToken;
    }

    public List<String> b() {
        return Collections.singletonList(product);
    }

    public int c() {
        return 1;
    }

    public String d() {
        return purchaseToken;
    }

    public boolean f() {
        return acknowledged;
    }
}
