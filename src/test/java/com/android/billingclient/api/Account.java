/* Test code's hold on the Play Billing stand-in's account: the one way to give it purchases or make it pay. */
package com.android.billingclient.api;

public class Account {
    public static void reset() { BillingClient.owned.clear(); BillingClient.pays = false; }

    public static void pays() { BillingClient.pays = true; }

    public static void owns(String product, int state, String token) { BillingClient.owned.add(new Purchase(product, state, token)); }
}
