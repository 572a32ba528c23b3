package com.android.billingclient.api

/** Gives the billing stand-in a purchase the device holds; only tests do this. */
object TestPurchases {
    fun add(json: String) {
        BillingClient.owned.add(Purchase(json, BillingClient.ProductType.SUBS))
    }

    fun acknowledged(): List<Boolean> = BillingClient.owned.map { it.isAcknowledged }

    fun clear() = BillingClient.owned.clear()
}
