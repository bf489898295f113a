/*
 * Shows a subscription page in a WebView and leaves once a purchase succeeds. The URL is formatted
 * from the AppsFlyerEvent extra and the device language, and a WebViewListener holding a
 * BillingManager is attached as the page's client. Success comes back as the string "isSuccessful"
 * on RxEventBus, which sends first-time users to PremiumFeaturesActivity and everyone else to
 * MainActivity, finishing this screen.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.content.Intent
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.billing.BillingConstants
import com.ralvilin.malwarfireprotector.billing.BillingManager
import com.ralvilin.malwarfireprotector.model.AppsFlyerEvent
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.listeners.RxEventBus
import com.ralvilin.malwarfireprotector.view.listeners.WebViewListener
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.util.Locale

class BuyView : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var billingManager: BillingManager
    private var appsFlyerEvent: AppsFlyerEvent? = null
    private var webViewPurchaseEvent: Disposable? = null
    private var subscriptionUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_view)

        billingManager = BillingManager(this@BuyView)

        if (intent != null) {
            appsFlyerEvent = intent.getParcelableExtra("AppsFlyerEvent")
            // The event's fields are read with ?., so a missing extra passes nulls into the format
            // instead of throwing.
            subscriptionUrl = String.format(
                BillingConstants.BUY_VIEW_DOMAIN,
                appsFlyerEvent?.isOrganic,
                appsFlyerEvent?.afSub1,
                Locale.getDefault().language)
        }

        // Any other string on the bus is ignored; the subscription's Disposable is kept in
        // webViewPurchaseEvent.
        webViewPurchaseEvent = RxEventBus.listen(String::class.java).subscribe(object : Consumer<String>{
            override fun accept(isSuccessful: String) {
                if (isSuccessful == "isSuccessful") {
                    val firstTimeUser = SharedPrefsManager.isFirstTimeUser(this@BuyView)
                    if (firstTimeUser) {
                        val mainFragmentIntent = Intent(this@BuyView, PremiumFeaturesActivity::class.java)
                        this@BuyView.startActivity(mainFragmentIntent)
                        // Cleared after the first success, so later successes route to
                        // MainActivity.
                        SharedPrefsManager.setIsFirstTimeUser(this@BuyView, false)
                        this@BuyView.finish()
                    } else {
                        val mainFragmentIntent = Intent(this@BuyView, MainActivity::class.java)
                        this@BuyView.startActivity(mainFragmentIntent)
                        this@BuyView.finish()
                    }
                }
            }
        })

        val webViewListener = WebViewListener(this@BuyView, billingManager)
        webView = findViewById(R.id.buy_view_web_view)
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.loadUrl(subscriptionUrl)
        // As the WebViewClient, the listener receives this WebView's load and navigation callbacks
        // and has the billingManager it was built with.
        webView.webViewClient = webViewListener

    }

}
