/*
 * Stand-in for the billing library's purchase flow request. The stand-in store sells nothing, so
 * the request keeps neither the product nor the offer it is built with.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {

        public Builder b(List<ProductDetailsParams> productDetailsParams) {
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }

    public static class ProductDetailsParams {

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {

            public Builder c(ProductDetails productDetails) {
                return this;
            }

            public Builder b(String offerToken) {
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams();
            }
        }
    }
}
