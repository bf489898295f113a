/*
 * Web view client that turns page navigation into an in-app purchase and, on success, records
 * premium status and announces it.
 */
package com.ralvilin.malwarfireprotector.view.listeners

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ralvilin.malwarfireprotector.billing.BillingConstants
import com.ralvilin.malwarfireprotector.billing.BillingManager
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager

class WebViewListener(val context: Context, private val billingManager: BillingManager) : WebViewClient() {

    // Any navigation inside the web view starts the purchase flow
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        view?.addJavascriptInterface(purchaseProduct(), "buySubscription();")
        // Returning true tells the web view not to load the requested URL itself.
        return true
    }

    @JavascriptInterface
    fun purchaseProduct() {
        billingManager.purchaseProduct(BillingConstants.BUY_VIEW_PRODUCT_ID, (object :
            BillingManager.PurchaseSuccessListener {
            override fun onPurchaseSuccess(isSuccessful: Boolean) {
                // Only a successful purchase stores the premium flag, tracks the event and
                // publishes the string "isSuccessful" on RxEventBus, reaching listeners of String
                // events.
                if (isSuccessful) {
                    SharedPrefsManager.setIsPremium(context, isSuccessful)
                    billingManager.trackPurchaseEvent()
                    RxEventBus.publish("isSuccessful")
                }
            }
        }))
    }
}
