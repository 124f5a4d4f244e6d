/* Stand-in for Google Play Billing: only what MainActivity calls. */
package com.android.billingclient.api;

public final class ProductDetails {
    final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId) { this.productId = productId; offer = new OneTimePurchaseOfferDetails("offer-" + productId); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static final class OneTimePurchaseOfferDetails {
        private final String offerToken;

        OneTimePurchaseOfferDetails(String offerToken) { this.offerToken = offerToken; }

        public String getOfferToken() { return offerToken; }
    }
}
