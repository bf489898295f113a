/*
 * Wraps one BillingClient per activity for the subscription flows. Every public call first goes
 * through connect, which reuses a ready client or starts a connection. checkPurchaseStatus and
 * purchaseProduct query billing and answer the listener they are given. The outcome of a purchase
 * flow arrives separately in onPurchasesUpdated, which answers the listener that purchaseProduct
 * stored and records the bought id that trackPurchaseEvent later sends.
 */
package com.ralvilin.malwarfireprotector.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib

/**
 * Google Play Billing for the premium subscriptions. Wherever billing can't be reached or answers
 * with an error, the listeners get the unpaid answer: status false, purchase not successful.
 * Billing answers on its own threads; the listeners get each answer on the activity's UI thread.
 */
class BillingManager(private val activity: Activity) : PurchasesUpdatedListener {

    /**
     * Answer of checkPurchaseStatus: true only when billing answered OK and at least one
     * subscription is in the purchased state.
     */
    interface PurchaseStatusListener {
        fun onResult(status: Boolean)
    }

    /**
     * Answer of purchaseProduct: false for every failure before or during the flow, including a
     * flow the user cancels.
     */
    interface PurchaseSuccessListener {
        fun onPurchaseSuccess(isSuccessful: Boolean)
    }

    /**
     * The client reports purchase-flow results to this object through setListener.
     * enablePendingPurchases lets pending purchases exist, but both checkPurchaseStatus and
     * onPurchasesUpdated leave them out because they count only PURCHASED.
     */
    private val billingClient =
        BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()
    /**
     * Set only while a launched flow awaits its outcome. A second purchaseProduct before that
     * outcome replaces it, so only the later listener hears back.
     */
    private var purchaseSuccessListener: PurchaseSuccessListener? = null
    /**
     * Id of the last successful purchase; null until one succeeds, and kept across later failed
     * flows.
     */
    private var purchasedProductId: String? = null

    /** Runs onReady once billing is connected, or onUnavailable when it can't be. */
    private fun connect(onReady: () -> Unit, onUnavailable: () -> Unit) {
        // A ready client runs onReady at once on the caller's thread, without the hop to the UI
        // thread that a fresh connection takes.
        if (billingClient.isReady) return onReady()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                activity.runOnUiThread {
                    if (billingResult.responseCode == BillingResponseCode.OK) onReady() else onUnavailable()
                }
            }

            // Nothing reconnects here; the next call finds isReady false and starts a connection
            // again.
            override fun onBillingServiceDisconnected() {}
        })
    }

    /** Answers true when a subscription is purchased. */
    fun checkPurchaseStatus(listener: PurchaseStatusListener) {
        connect({
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
                activity.runOnUiThread {
                    // An error answer and an empty purchase list both give false.
                    listener.onResult(billingResult.responseCode == BillingResponseCode.OK &&
                            purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED })
                }
            }
        }, { listener.onResult(false) })
    }

    /** Opens Google Play's purchase flow for the subscription; the listener gets its outcome. */
    fun purchaseProduct(productId: String, listener: PurchaseSuccessListener) {
        connect({
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(productId)).setType(BillingClient.SkuType.SUBS).build()
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetails ->
                activity.runOnUiThread {
                    // Only the one requested id was asked for, so the first entry is that product;
                    // a null or empty list means billing doesn't know it.
                    val product = skuDetails?.firstOrNull()
                    if (billingResult.responseCode != BillingResponseCode.OK || product == null) {
                        listener.onPurchaseSuccess(false)
                        return@runOnUiThread
                    }
                    // Stored before launching, since onPurchasesUpdated can reach the listener
                    // only through this field.
                    purchaseSuccessListener = listener
                    val flowParams = BillingFlowParams.newBuilder().setSkuDetails(product).build()
                    // A flow that doesn't open never reaches onPurchasesUpdated, so the field is
                    // cleared and the listener is answered here instead.
                    if (billingClient.launchBillingFlow(activity, flowParams).responseCode != BillingResponseCode.OK) {
                        purchaseSuccessListener = null
                        listener.onPurchaseSuccess(false)
                    }
                }
            }
        }, { listener.onPurchaseSuccess(false) })
    }

    /**
     * The outcome of the purchase flow. A purchased subscription counts, and is acknowledged, as
     * Google Play refunds one that is not acknowledged within three days.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Pending purchases and a null list both leave this empty.
        val purchased = purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // Acknowledgement happens whatever the response code, including for purchases that arrive
        // when no flow is waiting.
        purchased.filterNot { it.isAcknowledged }.forEach { purchase ->
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient.acknowledgePurchase(params) {}
        }
        // A cancelled flow comes back with a non-OK code and no purchases, which gives false; a
        // completed one comes back OK with a PURCHASED entry, which gives true.
        val isSuccessful = billingResult.responseCode == BillingResponseCode.OK && purchased.isNotEmpty()
        // Only the first sku of the first purchase is recorded.
        if (isSuccessful) purchasedProductId = purchased.first().skus.firstOrNull()
        purchaseSuccessListener?.onPurchaseSuccess(isSuccessful)
        // Cleared so that the same listener is never answered twice.
        purchaseSuccessListener = null
    }

    /** Sends the purchase event to AppsFlyer, which MainApplication starts. */
    fun trackPurchaseEvent() {
        // The content id is null when no purchase has succeeded on this manager, so this call
        // belongs after a successful onPurchaseSuccess.
        AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.PURCHASE,
            mapOf<String, Any?>(AFInAppEventParameterName.CONTENT_ID to purchasedProductId))
    }

    fun destroy() {
        billingClient.endConnection()
    }
}
