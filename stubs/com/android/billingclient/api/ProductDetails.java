/*
 * Stand-in for Google Play Billing, which no registry serves (see README). It connects, knows no
 * product and no purchase, so the user stays unpaid; only the tests can give it a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

/** No product is known, so none is ever built; BrineroBilling only reads these members. */
public abstract class ProductDetails {
    public abstract String getProductId();

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class SubscriptionOfferDetails {
        public abstract String getBasePlanId();

        public abstract String getOfferId();

        public abstract String getOfferToken();

        public abstract PricingPhases getPricingPhases();
    }

    public abstract static class PricingPhases {
        public abstract List<PricingPhase> getPricingPhaseList();
    }

    public abstract static class PricingPhase {
        public abstract String getFormattedPrice();

        public abstract long getPriceAmountMicros();

        public abstract String getPriceCurrencyCode();

        public abstract String getBillingPeriod();
    }
}
