/*
 * Stand-in for the billing library's connection listener: a(result) when the connection is set
 * up or refused, b() when the service goes away.
 */
package x0;

import com.android.billingclient.api.BillingResult;

public interface c_2 {

    void a(BillingResult billingResult);

    void b();
}
