/*
 * Stand-in for the billing library's client, with a small store of its own in place of the app
 * store, which cannot be had here. The store answers unpaid: the connection is set up, it lists
 * one subscription with one offer, it supports subscriptions, and it holds no purchases. The
 * purchase flow buys nothing and answers the purchases listener with BILLING_UNAVAILABLE (3).
 * Only a test's own call to setStore may make it unreachable or hand it purchases.
 * Every answer is posted to the main thread, as the library's are.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import x0.a_2;
import x0.c_2;
import x0.f_2;
import x0.g_2;

public class BillingClient {

    private static final int OK = 0;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int BILLING_UNAVAILABLE = 3;

    private static final String SUBSCRIPTION = "meldetix.ixrabex.subs.quitar_anuncios";
    private static final String SUBS = "subs";

    private static boolean reachable = true;
    private static final List<Purchase> purchases = new ArrayList<>();

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final f_2 purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(f_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * For tests only: whether the store answers, and the subscriptions bought in it, each not yet
     * acknowledged.
     */
    public static synchronized void setStore(boolean storeReachable, String... purchasedProducts) {
        reachable = storeReachable;
        purchases.clear();
        for (String product : purchasedProducts) {
            purchases.add(new Purchase(product, "token-" + purchases.size() + "-" + product));
        }
    }

    public static Builder e(Context context) {
        return new Builder();
    }

    public void h(c_2 listener) {
        connected = reachable;
        BillingResult result = new BillingResult(connected ? OK : BILLING_UNAVAILABLE);
        mainThread.post(() -> listener.a(result));
    }

    public void b() {
        connected = false;
    }

    /**
     * Any feature other than subscriptions gets BILLING_UNAVAILABLE in this stub, where the
     * billing library answers FEATURE_NOT_SUPPORTED.
     */
    public BillingResult c(String feature) {
        return new BillingResult(!connected ? SERVICE_DISCONNECTED : "subscriptions".equals(feature) ? OK : BILLING_UNAVAILABLE);
    }

    public void f(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> listed = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (SUBSCRIPTION.equals(product.productId) && SUBS.equals(product.productType)) {
                listed.add(new ProductDetails(product.productId, "offer-" + product.productId));
            }
        }
        BillingResult result = new BillingResult(connected ? OK : SERVICE_DISCONNECTED);
        mainThread.post(() -> listener.a(result, listed));
    }

    public void g(g_2 params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        if (SUBS.equals(params.getProductType())) {
            synchronized (BillingClient.class) {
                found.addAll(purchases);
            }
        }
        BillingResult result = new BillingResult(connected ? OK : SERVICE_DISCONNECTED);
        mainThread.post(() -> listener.a(result, found));
    }

    public void a(a_2 params, AcknowledgePurchaseResponseListener listener) {
        int code = BILLING_UNAVAILABLE;
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (connected && purchase.d().equals(params.getPurchaseToken())) {
                    purchase.acknowledged = true;
                    code = OK;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        mainThread.post(() -> listener.a(result));
    }

    public void d(Activity activity, BillingFlowParams params) {
        mainThread.post(() -> purchasesUpdatedListener.a(new BillingResult(BILLING_UNAVAILABLE), null));
    }

    public static class Builder {

        private f_2 listener;

        public Builder c(f_2 listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        /**
         * A client is built even when no listener was set, which the library's builder rejects
         * with an exception.
         */
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }
}
