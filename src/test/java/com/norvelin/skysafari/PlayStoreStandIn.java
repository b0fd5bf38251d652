/*
 * Stands in for Play billing inside a Robolectric test, and all of its state is static or held by
 * the one store instance. A test puts products on sale with sell, and the Builder shadow hands the
 * app a new store that holds the app's purchase listener; that store also becomes current. The app
 * connects, queries product details and launches a purchase flow, which records the product. The
 * test then calls pay, which marks that product as paid and notifies the listener, and later
 * purchase queries return it. Every callback runs synchronously on the calling thread, and the
 * static product map lasts until reset is called.
 */
package com.norvelin.skysafari;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test-only stand-in for Google Play's billing service (the real one cannot be reached under Robolectric). A
 * test that lists {@link Builder} as a shadow, with BillingClient.Builder instrumented, gets this store as the
 * app's BillingClient: it lists the products the test sells, and a purchase flow the app launches is paid only
 * when the test calls {@link #pay()}.
 */
public class PlayStoreStandIn extends BillingClient {

    /** The store the app's last BillingClient.Builder made. */
    static PlayStoreStandIn current;
    /** Products on sale: product id -> title and price. */
    private static final Map<String, String[]> products = new LinkedHashMap<>();

    /**
     * The app's listener, captured by the Builder shadow; pay() reports each purchase through it.
     */
    private final PurchasesUpdatedListener listener;
    /**
     * Product ids in the order they were paid, duplicates included; queryPurchasesAsync rebuilds
     * one Purchase per entry.
     */
    private final List<String> paid = new ArrayList<>();
    /**
     * The product of the most recent launchBillingFlow; it stays null until a flow is launched, so
     * pay() must come after one.
     */
    private String launched;
    private boolean ready;

    private PlayStoreStandIn(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts a product on sale. */
    static void sell(String productId, String title, String price) {
        // A second sell with the same id replaces the title and price but keeps the product's
        // first position in the LinkedHashMap.
        products.put(productId, new String[] {title, price});
    }

    /** Clears the products and the store. */
    static void reset() {
        // The map is static, so products from one test remain visible to the next until reset
        // runs.
        products.clear();
        current = null;
    }

    /** The user pays in Play's purchase sheet for the product whose flow the app launched last. */
    void pay() {
        // Recording before notifying means a queryPurchasesAsync made from inside the listener
        // already sees this purchase.
        paid.add(launched);
        listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase(launched)));
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    private static Purchase purchase(String productId) {
        try {
            // The order id and token are built from the product id, so the same product always
            // yields the same token; acknowledged is always false, even after acknowledgePurchase.
            JSONObject json = new JSONObject().put("orderId", "GPA.test-" + productId).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + productId).put("acknowledged", false);
            // Any JSON failure is rethrown unchecked, so the test fails at once instead of the
            // purchase going missing.
            return new Purchase(json.toString(), "test-signature");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Readiness is set before the callback, so isReady() is already true inside
        // onBillingSetupFinished.
        ready = true;
        stateListener.onBillingSetupFinished(ok());
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            // Requested SKUs that were never sold are skipped, so an unknown id gives a shorter
            // list rather than an error.
            for (String sku : params.getSkusList()) {
                String[] product = products.get(sku);
                if (product != null) {
                    // Title and price come from sell, and the description is "About " plus the
                    // title. Every product reports the same micros amount and USD currency,
                    // whatever its price text says.
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.INAPP)
                            .put("title", product[0]).put("price", product[1]).put("description", "About " + product[0])
                            .put("price_amount_micros", 4_990_000).put("price_currency_code", "USD").toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        detailsListener.onSkuDetailsResponse(ok(), details);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>();
        // skuType is not checked, so paid products come back for any type asked.
        for (String sku : paid) purchases.add(purchase(sku));
        purchasesListener.onQueryPurchasesResponse(ok(), purchases);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product in the flow parameters is recorded as the one the user will pay
        // for.
        launched = params.zzj().get(0).getSku();
        return ok();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        // Nothing is recorded, so later queries still report the purchase as not acknowledged.
        l.onAcknowledgePurchaseResponse(ok());
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        // The token is echoed back and the product stays in paid, so it still shows in later
        // purchase queries.
        l.onConsumeResponse(ok(), params.getPurchaseToken());
    }

    @Override
    public int getConnectionState() {
        // Follows the same flag as isReady: connected after startConnection, disconnected after
        // endConnection or before any connect.
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return ok();
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return null;
    }

    @Override
    public void endConnection() {
        // Only readiness changes; products, paid purchases and the launched product all stay.
        ready = false;
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) {
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
    }

    /** Makes BillingClient.newBuilder(...).build() give the stand-in store, with the app's purchase listener. */
    @Implements(BillingClient.Builder.class)
    public static class Builder {
        /**
         * The real builder that the app holds; it is returned from setListener so chained builder
         * calls keep working.
         */
        @RealObject
        private BillingClient.Builder real;
        /**
         * Kept on the shadow rather than passed to the real builder, since build() below never
         * calls the real build.
         */
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            // Whatever else the app sets on the builder is not passed on to the store; only this
            // listener reaches it.
            this.listener = listener;
            return real;
        }

        @Implementation
        protected BillingClient build() {
            // Each build replaces current, so with several clients the test reaches only the
            // newest one.
            current = new PlayStoreStandIn(listener);
            return current;
        }
    }
}
