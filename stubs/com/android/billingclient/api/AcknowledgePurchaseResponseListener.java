/*
 * Stand-in for the billing library's listener of a purchase acknowledgement.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void a(BillingResult billingResult);
}
