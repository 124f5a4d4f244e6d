/* Stand-in for Google Play Billing: only what MainActivity calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Plays the Play service on the main thread for one account that owns and pays for nothing, unless test code says so. */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1;
    }
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
    static final List<Purchase> owned = new ArrayList<>();
    /** Whether the account pays in a launched billing flow instead of cancelling it. */
    static boolean pays;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        main.post(() -> { ready = true; l.onBillingSetupFinished(result(BillingResponseCode.OK)); });
    }

    public void endConnection() { ready = false; }

    public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
        List<Purchase> list = ready && ProductType.INAPP.equals(p.productType) ? new ArrayList<>(owned) : Collections.emptyList();
        main.post(() -> l.onQueryPurchasesResponse(status(), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        if (ready) for (QueryProductDetailsParams.Product product : p.products) list.add(new ProductDetails(product.productId));
        main.post(() -> l.onProductDetailsResponse(status(), new QueryProductDetailsResult(list)));
    }

    /** Opens the Play screen; its outcome reaches the listener a second later, as the user answers. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams p) {
        if (!ready) return status();
        String product = p.products.get(0).details.productId;
        main.postDelayed(() -> {
            if (!pays) { listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null); return; }
            Purchase bought = new Purchase(product, Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString());
            owned.add(bought);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(bought));
        }, 1000);
        return status();
    }

    private BillingResult status() { return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED); }

    private static BillingResult result(int code) { return new BillingResult(code, code == BillingResponseCode.OK ? "" : "code " + code); }
}
