/*
 * Checks the upsell screens by clicking their views under Robolectric and reading the next started
 * intent, toasts, the finishing state and the premium flag. No purchase completes in these tests,
 * so every buy path is expected to leave its screen open and start nothing. Only an "isSuccessful"
 * string published on RxEventBus moves the buy page on.
 */
package com.ralvilin.malwarfireprotector

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.ralvilin.malwarfireprotector.billing.BillingConstants
import com.ralvilin.malwarfireprotector.model.AppsFlyerEvent
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.activity.BuyView
import com.ralvilin.malwarfireprotector.view.activity.MainActivity
import com.ralvilin.malwarfireprotector.view.activity.PremiumFeaturesActivity
import com.ralvilin.malwarfireprotector.view.activity.PremiumMultipleActivity
import com.ralvilin.malwarfireprotector.view.activity.PremiumSingleActivity
import com.ralvilin.malwarfireprotector.view.listeners.RxEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumScreensTest {

    /**
     * Builds the plan screen with one optional boolean extra set to true; plans("FROM_MAIN") acts
     * as if the screen were opened from the main list.
     */
    private fun plans(extra: String? = null) = Robolectric.buildActivity(PremiumMultipleActivity::class.java,
        Intent(context, PremiumMultipleActivity::class.java).apply { extra?.let { putExtra(it, true) } }).setup().get()

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun continueOpensThePremiumScreenAndCloses() {
        val offer = Robolectric.buildActivity(PremiumFeaturesActivity::class.java).setup().get()
        offer.findViewById<View>(R.id.button_continue).performClick()
        assertEquals(PremiumMultipleActivity::class.java.name, offer.nextStarted()!!.component!!.className)
        assertTrue(offer.isFinishing)
    }

    @Test
    fun plansShowTheirPricesAndOnlyTheTappedOneIsHighlighted() {
        val screen = plans().window.decorView
        // The yearly label must equal the text half of the BillingConstants.SUBSCRIPTION_YEARLY
        // pair.
        assertEquals(BillingConstants.SUBSCRIPTION_YEARLY.second, screen.findViewById<TextView>(R.id.yearly_text).text)
        // Here button_start_now is a plan choice, not the start action; tapping two plans leaves
        // only the last one activated.
        screen.click(R.id.button_start_now)
        screen.click(R.id.button_buy_monthly)
        assertTrue(screen.findViewById<View>(R.id.button_buy_monthly).isActivated)
        assertFalse(screen.findViewById<View>(R.id.button_start_now).isActivated)
        assertFalse(screen.findViewById<View>(R.id.button_buy_yearly).isActivated)
    }

    @Test
    fun startNeedsAPlanAndUnpaidStaysOpen() {
        val activity = plans()
        // start_now_button is the start action. With no plan chosen it only shows the
        // select_product toast, and with yearly chosen it starts nothing and keeps the screen
        // open.
        activity.window.decorView.click(R.id.start_now_button)
        assertEquals(activity.getString(R.string.select_product), ShadowToast.getTextOfLatestToast())
        activity.window.decorView.click(R.id.button_buy_yearly)
        activity.window.decorView.click(R.id.start_now_button)
        assertNull(activity.nextStarted())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun limitedVersionOpensMainAsFreeOrJustClosesForACaller() {
        // Premium is set first to show that the limited version clears it and opens MainActivity
        // with premiumProductId "free_trial".
        SharedPrefsManager.setIsPremium(context, true)
        val activity = plans()
        activity.window.decorView.click(R.id.limited_version_button)
        val main = activity.nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("free_trial", main.getStringExtra("premiumProductId"))
        assertFalse(SharedPrefsManager.isPremium(context))

        // Opened with FROM_MAIN, the same button starts nothing and only finishes, back to the
        // caller.
        val fromMain = plans("FROM_MAIN")
        fromMain.window.decorView.click(R.id.limited_version_button)
        assertNull(fromMain.nextStarted())
        assertTrue(fromMain.isFinishing)
    }

    @Test
    fun termsAndPrivacyOpenTheirLinks() {
        val activity = plans()
        activity.window.decorView.click(R.id.terms_of_use)
        assertEquals("https://example.com/terms", activity.nextStarted()!!.dataString)
        activity.window.decorView.click(R.id.privacy_policy_button)
        assertEquals("https://example.com/privacy", activity.nextStarted()!!.dataString)
    }

    @Test
    fun singleProductBuyStaysUnpaidAndPaymentRulesLinkTheirPages() {
        val activity = Robolectric.buildActivity(PremiumSingleActivity::class.java).setup().get()
        activity.window.decorView.click(R.id.button_start_now)
        assertNull(activity.nextStarted())
        assertFalse(activity.isFinishing)

        // The payment rules are one Spanned text. single() requires exactly one ClickableSpan over
        // each phrase, and clicking that span must open the phrase's page.
        val rules = activity.findViewById<TextView>(R.id.scrolling_text).text as Spanned
        for ((phrase, link) in listOf("Privacy Policy" to "https://example.com/privacy",
                "Terms and Conditions" to "https://example.com/terms")) {
            val start = rules.indexOf(phrase)
            rules.getSpans(start, start + phrase.length, ClickableSpan::class.java).single().onClick(activity.window.decorView)
            assertEquals(link, activity.nextStarted()!!.dataString)
        }
        activity.window.decorView.click(R.id.limited_version_button)
        assertEquals("free_trial", activity.nextStarted()!!.getStringExtra("premiumProductId"))
    }

    @Test
    fun buyPageCarriesAttributionAndOnlyASuccessfulPurchaseMovesOn() {
        val intent = Intent(context, BuyView::class.java).putExtra("AppsFlyerEvent", AppsFlyerEvent(false, "campaign"))
        val activity = Robolectric.buildActivity(BuyView::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.buy_view_web_view)
        // The page URL is built from the extra's organic flag and campaign value, plus lang=en,
        // the language of Robolectric's default locale.
        assertEquals("https://example.com/subscribe?organic=false&af_sub1=campaign&lang=en", shadowOf(webView).lastLoadedUrl)

        // The client claims the navigation even for a null request, and a claimed load on its own
        // starts no activity.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, null as android.webkit.WebResourceRequest?))
        assertNull(activity.nextStarted())

        SharedPrefsManager.setIsFirstTimeUser(context, false)
        // With the first-run flag cleared, the success event must start MainActivity and finish
        // the page with no looper idling in between.
        RxEventBus.publish("isSuccessful")
        assertEquals(MainActivity::class.java.name, activity.nextStarted()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
