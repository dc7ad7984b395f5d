/*
 * Stand-in for the billing library's listener of purchases made through the purchase flow.
 */
package x0;

import java.util.List;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface f_2 {

    void a(BillingResult billingResult, List<Purchase> purchases);
}
