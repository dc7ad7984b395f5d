/*
 * Stand-in for the billing library's listener of a purchases query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void a(BillingResult billingResult, List<Purchase> purchases);
}
