/* Stand-in for Google Play Billing: only what MainActivity calls. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> products;

    private BillingFlowParams(List<ProductDetailsParams> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> products;
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> l) { products = l; return this; }
        public Builder setObfuscatedAccountId(String id) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(products); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;

        private ProductDetailsParams(ProductDetails details) { this.details = details; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            public Builder setProductDetails(ProductDetails d) { details = d; return this; }
            public Builder setOfferToken(String t) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details); }
        }
    }
}
