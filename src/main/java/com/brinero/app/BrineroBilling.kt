/*
 * Wraps Google Play Billing for one subscription product and turns Play's answers into JSObject
 * state maps for the Capacitor bridge. refresh and purchase both go through withClient, which
 * lazily builds one shared BillingClient and connects it before running the work. refresh then
 * queries product details and purchases in sequence, while purchase launches the billing sheet and
 * parks its callback until onPurchasesUpdated settles it. applyPurchases reduces purchases into
 * EntitlementStore's cached Play fields, and stateObject reads that cache plus the shared
 * productDetails and lastBillingStatus. Changes that arrive outside a direct request, such as a
 * finished acknowledgement, are pushed through emitChanged.
 */
package com.brinero.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

// Google Play Billing wrapper for the `brinero_premium` subscription with
// base plans `monthly` / `yearly`. Only the Play slice of the entitlement
// is written here; EntitlementStore merges it with the other sources.
object BrineroBilling : PurchasesUpdatedListener {

    private const val TAG = "BrineroBilling"

    /**
     * Single BillingClient shared by every call. Only billingClient assigns it, and nothing here
     * rebuilds or releases it, so this object stays its purchases listener.
     */
    @Volatile
    private var client: BillingClient? = null
    /**
     * Application context, recorded on every billingClient call. onPurchasesUpdated and the
     * acknowledge callback need it because Play calls them without a context, and both do nothing
     * while it is still null.
     */
    @Volatile
    private var appContext: Context? = null
    /**
     * Cached details of the subscription product, set or cleared only by queryProducts.
     * stateObject derives offers and billingAvailable from it, and purchase queries first when it
     * is null.
     */
    @Volatile
    private var productDetails: ProductDetails? = null
    /**
     * Status reported by stateObject only when billing is not available. It stays "not_queried"
     * until a connection attempt or query writes to it.
     */
    @Volatile
    private var lastBillingStatus: String = "not_queried"

    /**
     * Callback of the purchase waiting for onPurchasesUpdated. It is read and written under
     * synchronized(this) so a result reaches at most one caller, and a newer purchase call
     * overwrites an older one that has not settled.
     */
    private var pendingPurchaseCallback: ((JSObject) -> Unit)? = null

    // Invoked with the fresh state object whenever the entitlement changes
    // outside a direct request (e.g. after an acknowledge or a purchase update).
    @Volatile
    var onEntitlementChanged: ((JSObject) -> Unit)? = null

    /**
     * Returns the cached client or builds one on the application context. This object is its
     * listener, pending purchases are enabled for one-time products and prepaid plans, and
     * automatic reconnection is on. appContext is refreshed even when the client already exists.
     */
    private fun billingClient(context: Context): BillingClient {
        appContext = context.applicationContext
        client?.let { return it }
        val built = BillingClient.newBuilder(context.applicationContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build(),
            )
            .enableAutoServiceReconnection()
            .build()
        client = built
        return built
    }

    /**
     * Runs onReady with a connected client, connecting first when needed. onUnavailable gets a
     * status when setup fails, when onReady throws after a fresh connection, or when building or
     * connecting throws. If onReady throws on an already ready client, the outer catch reports
     * "unavailable".
     */
    private fun withClient(
        context: Context,
        onUnavailable: (String) -> Unit,
        onReady: (BillingClient) -> Unit,
    ) {
        try {
            val bc = billingClient(context)
            if (bc.isReady) {
                onReady(bc)
                return
            }
            bc.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        try {
                            onReady(bc)
                        } catch (e: Exception) {
                            Log.w(TAG, "billing block failed", e)
                            onUnavailable("error")
                        }
                    } else {
                        // The setup failure is stored before reporting, so later stateObject calls
                        // still show the reason, for example "billing_unavailable".
                        lastBillingStatus = statusOf(result)
                        onUnavailable(lastBillingStatus)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // A disconnect only updates the status. No waiting callback is told, and the
                    // next withClient call checks isReady again before use.
                    lastBillingStatus = "disconnected"
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "billing unavailable", e)
            lastBillingStatus = "unavailable"
            onUnavailable(lastBillingStatus)
        }
    }

    /**
     * Maps a Play response code to the status string used in state objects. Codes not listed
     * become "code_" plus the number, so code 99 gives "code_99".
     */
    private fun statusOf(result: BillingResult): String = when (result.responseCode) {
        BillingClient.BillingResponseCode.OK -> "ok"
        BillingClient.BillingResponseCode.USER_CANCELED -> "user_canceled"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "service_unavailable"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing_unavailable"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item_unavailable"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "developer_error"
        BillingClient.BillingResponseCode.ERROR -> "error"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "item_already_owned"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "item_not_owned"
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "network_error"
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "feature_not_supported"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "disconnected"
        else -> "code_${result.responseCode}"
    }

    /**
     * Describes one offer from its pricing phases. The last phase supplies price, currency and
     * billing period, and priceAmountMicros falls back to 0 when there are no phases. Example:
     * phases [free for one week, then 4.99 monthly] give hasTrial true, the trial period of the
     * free phase, and the 4.99 price and monthly period.
     */
    private fun offerObject(offer: ProductDetails.SubscriptionOfferDetails): JSObject {
        val pricing = offer.pricingPhases.pricingPhaseList
        val finalPhase = pricing.lastOrNull()
        // A free phase only counts as a trial when paid phases follow it.
        val trialPhase = pricing.firstOrNull { it.priceAmountMicros == 0L && pricing.size > 1 }
        return JSObject()
            .put("basePlanId", offer.basePlanId)
            .put("offerId", offer.offerId)
            .put("formattedPrice", finalPhase?.formattedPrice)
            .put("priceAmountMicros", finalPhase?.priceAmountMicros ?: 0L)
            .put("currencyCode", finalPhase?.priceCurrencyCode)
            .put("billingPeriod", finalPhase?.billingPeriod)
            .put("hasTrial", trialPhase != null)
            .put("trialPeriod", trialPhase?.billingPeriod)
    }

    /**
     * Picks at most one offer per base plan, monthly first and then yearly, so the result has
     * zero, one or two entries and plans without offers are dropped. Example: yearly offers [promo
     * with a free phase plus a paid phase, bare base plan] yield the promo for yearly.
     */
    private fun bestOffers(details: ProductDetails?): List<ProductDetails.SubscriptionOfferDetails> {
        val offers = details?.subscriptionOfferDetails ?: return emptyList()
        // One offer per base plan: prefer an offer with a free phase followed
        // by paid phases, then the bare base plan (no offerId), then the
        // first match.
        return listOf("monthly", "yearly").mapNotNull { base ->
            val candidates = offers.filter { it.basePlanId == base }
            candidates.firstOrNull { o ->
                val phases = o.pricingPhases.pricingPhaseList
                // A single free phase on its own does not qualify; a free phase must sit beside at
                // least one other phase, matching the trial test in offerObject.
                phases.any { it.priceAmountMicros == 0L } && o.pricingPhases.pricingPhaseList.size > 1
            } ?: candidates.firstOrNull { it.offerId == null }
                ?: candidates.firstOrNull()
        }
    }

    /**
     * Builds the full state map from EntitlementStore's state and the cached product details,
     * without querying Play. billingAvailable needs both details and at least one offer, and only
     * then is billingStatus forced to "ok". The tier, work and openAccess fields are constants.
     */
    fun stateObject(context: Context): JSObject {
        val play = EntitlementStore.state(context)
        val arr = JSArray()
        bestOffers(productDetails).forEach { arr.put(offerObject(it)) }
        val billingAvailable = productDetails != null && arr.length() > 0
        return JSObject()
            .put("native", true)
            .put("premium", play.premium)
            .put("tier", "work")
            .put("work", true)
            .put("openAccess", true)
            .put("source", play.source)
            .put("grandfathered", play.grandfathered)
            .put("playPremium", play.playPremium)
            .put("billingAvailable", billingAvailable)
            .put("billingStatus", if (billingAvailable) "ok" else lastBillingStatus)
            .put("productId", "brinero_premium")
            .put("offers", arr)
            .put("activeBasePlanId", play.activeBasePlanId)
            // Raw Play signals as cached by EntitlementStore.
            .put("purchaseState", play.purchaseState)
            .put("autoRenewing", play.autoRenewing)
            .put("acknowledged", play.acknowledged)
    }

    /**
     * Sends a fresh state to the listener, then refreshes both widgets and resyncs notifications.
     * An exception is logged and swallowed so billing callbacks are not broken by it, but a throw
     * in an earlier step skips the later ones.
     */
    private fun emitChanged(context: Context) {
        try {
            onEntitlementChanged?.invoke(stateObject(context))
            BrineroWidgetProvider.refresh(context)
            BrineroVoiceWidgetProvider.refresh(context)
            NotificationScheduler.resyncAll(context)
        } catch (e: Exception) {
            Log.w(TAG, "entitlement change emit failed", e)
        }
    }

    /** Query Play for product details and purchases, then report the state. */
    fun refresh(context: Context, callback: (JSObject) -> Unit) {
        EntitlementStore.ensureMigration(context)
        // The callback fires with the cached state when no connection can be made. Otherwise it
        // fires after products and then purchases have been queried, each of which calls its
        // continuation even on failure.
        withClient(
            context,
            onUnavailable = { callback(stateObject(context)) },
            onReady = { bc ->
                queryProducts(bc) {
                    queryPurchases(context, bc) {
                        callback(stateObject(context))
                    }
                }
            },
        )
    }

    /**
     * Fetches details for the one subscription product. A successful reply without that product
     * leaves productDetails null with "product_not_found", and an error reply clears the details.
     * A thrown exception keeps the previous details but still calls done.
     */
    private fun queryProducts(bc: BillingClient, done: () -> Unit) {
        try {
            val params = QueryProductDetailsParams.newBuilder().setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("brinero_premium")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                ),
            ).build()
            bc.queryProductDetailsAsync(params) { result, res ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    productDetails = res.productDetailsList.firstOrNull { it.productId == "brinero_premium" }
                    lastBillingStatus = if (productDetails != null) "ok" else "product_not_found"
                } else {
                    productDetails = null
                    lastBillingStatus = statusOf(result)
                }
                done()
            }
        } catch (e: Exception) {
            Log.w(TAG, "queryProductDetails failed", e)
            lastBillingStatus = "unavailable"
            done()
        }
    }

    /**
     * Fetches owned subscriptions. On success applyPurchases rewrites the cached Play record; on
     * an error reply only the status is stored. done runs in every branch so the caller's chain
     * continues.
     */
    private fun queryPurchases(context: Context, bc: BillingClient, done: () -> Unit) {
        try {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            bc.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    applyPurchases(context, bc, purchases)
                } else {
                    lastBillingStatus = statusOf(result)
                }
                done()
            }
        } catch (e: Exception) {
            Log.w(TAG, "queryPurchases failed", e)
            done()
        }
    }

    /**
     * Reduces Play's list to one cached record for the product. A purchased entry wins over a
     * pending one, and a list with neither writes "none" with premium off. Example: [pending,
     * purchased yearly] caches premium true, state "purchased", and the plan from basePlanOf.
     */
    private fun applyPurchases(context: Context, bc: BillingClient, purchases: List<Purchase>) {
        val ours = purchases.filter { it.products.contains("brinero_premium") }
        val purchased = ours.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        val pending = ours.firstOrNull { it.purchaseState == Purchase.PurchaseState.PENDING }
        when {
            // Only a PURCHASED purchase grants premium; a PENDING one is
            // recorded without access.
            purchased != null -> {
                EntitlementStore.cachePlayPurchase(context, true, basePlanOf(purchased),
                    "purchased", purchased.isAutoRenewing, purchased.isAcknowledged)
                // Acknowledgement completes asynchronously after the cache write, so the cached
                // acknowledged flag stays false until its callback succeeds.
                if (!purchased.isAcknowledged) acknowledge(bc, purchased)
            }
            pending != null -> {
                EntitlementStore.cachePlayPurchase(context, false, basePlanOf(pending),
                    "pending", pending.isAutoRenewing, pending.isAcknowledged)
            }
            else -> {
                EntitlementStore.cachePlayPurchase(context, false, null, "none", null, null)
            }
        }
    }

    // Base plan of a purchase, guessed from its original JSON. Only the two
    // known ids are recognised; anything else stays unknown.
    private fun basePlanOf(purchase: Purchase): String? {
        val json = purchase.originalJson ?: return null
        return when {
            // Yearly is tested first, so JSON containing both quoted ids maps to yearly.
            json.contains("\"yearly\"") -> "yearly"
            json.contains("\"monthly\"") -> "monthly"
            else -> null
        }
    }

    /**
     * Acknowledges by purchase token. On success it rewrites the cached record with acknowledged
     * true, keeping the other fields as currently stored, then emits the change. A failure is only
     * logged and leaves acknowledged false.
     */
    private fun acknowledge(bc: BillingClient, purchase: Purchase) {
        try {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            bc.acknowledgePurchase(params) { result ->
                Log.i(TAG, "acknowledge: ${statusOf(result)}")
                val ctx = appContext ?: return@acknowledgePurchase
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    val st = EntitlementStore.state(ctx)
                    EntitlementStore.cachePlayPurchase(ctx, st.playPremium,
                        st.activeBasePlanId, st.purchaseState, st.autoRenewing, true)
                    emitChanged(ctx)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "acknowledge failed", e)
        }
    }

    /** Launch the billing sheet for basePlanId (monthly|yearly). */
    fun purchase(activity: Activity, basePlanId: String, callback: (JSObject) -> Unit) {
        // The client and all state reads use the application context; the activity is only needed
        // to launch the billing sheet.
        val appCtx = activity.applicationContext
        EntitlementStore.ensureMigration(appCtx)
        // Only monthly or yearly can be bought; any other id answers "invalid_base_plan" at once
        // without touching Play.
        if (basePlanId != "monthly" && basePlanId != "yearly") {
            callback(stateObject(appCtx).put("purchaseResult", "invalid_base_plan"))
            return
        }
        withClient(
            appCtx,
            onUnavailable = { status ->
                callback(stateObject(appCtx).put("purchaseResult", status))
            },
            onReady = { bc ->
                val proceed = {
                    val details = productDetails
                    val offer = bestOffers(details).firstOrNull { it.basePlanId == basePlanId }
                    if (details == null || offer == null) {
                        // The offer comes from the same bestOffers rule that stateObject lists, so
                        // the sheet opens on the offer shown for that plan. Missing details and a
                        // plan without offers both report "product_not_found".
                        lastBillingStatus = "product_not_found"
                        callback(stateObject(appCtx).put("purchaseResult", "product_not_found"))
                    } else {
                        // The callback is parked before launching because the result can arrive
                        // through onPurchasesUpdated at any point after the launch.
                        synchronized(this) { pendingPurchaseCallback = callback }
                        val flowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(
                                listOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(details)
                                        .setOfferToken(offer.offerToken)
                                        .build(),
                                ),
                            )
                            .build()
                        val result = bc.launchBillingFlow(activity, flowParams)
                        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                            // On a failed launch the parked callback is cleared first, so this
                            // direct reply is the only answer and a later update cannot call it
                            // again.
                            synchronized(this) { pendingPurchaseCallback = null }
                            lastBillingStatus = statusOf(result)
                            callback(stateObject(appCtx).put("purchaseResult", lastBillingStatus))
                        }
                        // Otherwise the sheet is up; the result arrives in
                        // onPurchasesUpdated, which settles the callback.
                    }
                }
                if (productDetails == null) queryProducts(bc, proceed) else proceed()
            },
        )
    }

    // --- PurchasesUpdatedListener -----------------------------------------

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // The callback is null when no purchase call is waiting, and then the result is only
        // cached and emitted.
        val ctx = appContext ?: return
        // Taking and clearing the waiting callback in one synchronized step means a result goes to
        // at most one caller.
        val callback = synchronized(this) {
            pendingPurchaseCallback.also { pendingPurchaseCallback = null }
        }
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val bc = client
                if (bc != null && !purchases.isNullOrEmpty()) applyPurchases(ctx, bc, purchases)
                val st = EntitlementStore.state(ctx)
                // The verdict comes from the cache after applyPurchases. A pending purchase caches
                // "pending" with playPremium false, giving "pending". An OK reply with no
                // purchases leaves the cache untouched, so the verdict reflects whatever was
                // cached before.
                val verdict = when {
                    st.playPremium -> "purchased"
                    st.purchaseState == "pending" -> "pending"
                    else -> "ok"
                }
                // The listener is told of the change before the waiting caller gets its answer.
                emitChanged(ctx)
                callback?.invoke(stateObject(ctx).put("purchaseResult", verdict))
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Cancelling stores nothing and emits nothing; only the caller hears about it.
                callback?.invoke(stateObject(ctx).put("purchaseResult", "user_canceled"))
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Play already holds it: re-sync and report the truth.
                val bc = client
                if (bc != null) {
                    // queryPurchases calls its continuation even on failure, so the caller is
                    // still answered, with whatever the cache then holds.
                    queryPurchases(ctx, bc) {
                        emitChanged(ctx)
                        callback?.invoke(stateObject(ctx).put("purchaseResult", "item_already_owned"))
                    }
                } else {
                    callback?.invoke(stateObject(ctx).put("purchaseResult", "item_already_owned"))
                }
            }
            else -> {
                // Any other code, such as a network error, is stored as the status and returned as
                // purchaseResult.
                lastBillingStatus = statusOf(result)
                callback?.invoke(stateObject(ctx).put("purchaseResult", lastBillingStatus))
            }
        }
    }

    /** Open the Play subscription management page for this app's
     *  subscription; true when an Activity could be started. */
    fun manageSubscription(activity: Activity): Boolean = try {
        // The management page is addressed by product id and this app's package name. Any failure
        // to start an Activity, such as no app handling the view intent, returns false.
        val uri = Uri.parse(
            "https://play.google.com/store/account/subscriptions?sku=brinero_premium" +
                "&package=${activity.packageName}",
        )
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        true
    } catch (e: Exception) {
        Log.w(TAG, "manage subscription intent failed", e); false
    }
}
