/*
 * Stand-in for Google Play Billing, which no registry serves (see README). It connects, knows no
 * product and no purchase, so the user stays unpaid; only the tests can give it a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> params) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static final class ProductDetailsParams {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setProductDetails(ProductDetails details) {
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams();
            }
        }
    }
}
