/* Stand-in for Google Play Billing: only what MainActivity calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1, PENDING = 2;
    }
    private final String product;
    private final int state;
    private final String token;

    Purchase(String product, int state, String token) { this.product = product; this.state = state; this.token = token; }

    public List<String> getProducts() { return Collections.singletonList(product); }

    public int getPurchaseState() { return state; }

    public String getPurchaseToken() { return token; }
}
