/*
 * Launches the splash screen under Robolectric, with ConnectivityManager shadowed offline, and
 * checks which screen it starts next and what it leaves in SharedPrefsManager. Two tests go
 * through launch(), which lets three seconds of main-looper time pass before reading the next
 * started activity. The third publishes an install state on RxEventBus straight after setup and
 * never idles the looper.
 */
package com.ralvilin.malwarfireprotector

import com.ralvilin.malwarfireprotector.model.AppsFlyerEvent
import com.ralvilin.malwarfireprotector.model.ConnectionInfo
import com.ralvilin.malwarfireprotector.model.InstallState
import com.ralvilin.malwarfireprotector.model.enums.ConnectionState
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.activity.BuyView
import com.ralvilin.malwarfireprotector.view.activity.PremiumFeaturesActivity
import com.ralvilin.malwarfireprotector.view.activity.SplashActivity
import com.ralvilin.malwarfireprotector.view.listeners.RxEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OfflineConnectivityManager::class])
class LaunchTest {

    private fun launch(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs the main looper through three seconds of simulated time, so work the splash posted
        // with a delay has run before the assertions.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        return splash
    }

    @Test
    fun firstRunOpensThePremiumFeaturesAndClearsTheFirstRunFlag() {
        val splash = launch()
        assertEquals(PremiumFeaturesActivity::class.java.name, splash.nextStarted()!!.component!!.className)
        assertTrue(splash.isFinishing)
        assertFalse(SharedPrefsManager.isFirstTimeUser(context))
    }

    @Test
    fun laterRunAsksBillingAndUnpaidOpensThePremiumFeatures() {
        SharedPrefsManager.setIsFirstTimeUser(context, false)
        // Set to true first, so the test can see the launch reset it to false.
        SharedPrefsManager.setIsPremium(context, true)
        val splash = launch()
        assertEquals(PremiumFeaturesActivity::class.java.name, splash.nextStarted()!!.component!!.className)
        assertFalse(SharedPrefsManager.isPremium(context))
    }

    @Test
    fun nonOrganicInstallOpensTheBuyPageWithItsEvent() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // No looper idling follows, so the next activity must already be started by the time
        // publish returns; the first-run flag is expected to stay set on this path.
        RxEventBus.publish(InstallState(ConnectionInfo(true, ConnectionState.CONNECTED), AppsFlyerEvent(false, "campaign")))
        val next = splash.nextStarted()!!
        assertEquals(BuyView::class.java.name, next.component!!.className)
        assertEquals("campaign", next.getParcelableExtra<AppsFlyerEvent>("AppsFlyerEvent")!!.afSub1)
        assertTrue(SharedPrefsManager.isFirstTimeUser(context))
    }
}
