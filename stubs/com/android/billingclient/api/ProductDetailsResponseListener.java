/*
 * Stand-in for the billing library's listener of a product details query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void a(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
