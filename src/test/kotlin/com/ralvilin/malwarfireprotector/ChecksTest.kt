/*
 * Robolectric tests of the device checks: System Advisor, Passcode Check and Safe Wi-Fi. Each test
 * drives the check's service, then asserts both the outcome stored in SharedPrefsManager and what
 * the screen shows; one more test checks MultiTextButton's padding. The details helper opens a
 * feature's screen the way the menu does and returns the service intent that the screen started on
 * setup.
 */
package com.ralvilin.malwarfireprotector

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.ralvilin.malwarfireprotector.model.CategoriesData
import com.ralvilin.malwarfireprotector.service.PasscodeCheck
import com.ralvilin.malwarfireprotector.service.SafeWiFiService
import com.ralvilin.malwarfireprotector.service.SystemAdvisor
import com.ralvilin.malwarfireprotector.service.UpdateStatus
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.activity.FeatureDetailsActivity
import com.ralvilin.malwarfireprotector.view.activity.WifiCheckActivity
import com.ralvilin.malwarfireprotector.view.customViews.MultiTextButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class ChecksTest {

    /**
     * first throws if no feature in the first category has this title, and the !! fails if the
     * screen started no service.
     */
    private fun details(title: String): Pair<FeatureDetailsActivity, Intent> {
        val feature = Gson().fromJson(context.assets.open("menu_categories.json").reader(), CategoriesData::class.java)
            .categories[0].featureList.first { it.featureTitle == title }
        val intent = Intent(context, FeatureDetailsActivity::class.java).putExtra("subfeature_extra", feature)
        val activity = Robolectric.buildActivity(FeatureDetailsActivity::class.java, intent).setup().get()
        return activity to shadowOf(activity).nextStartedService!!
    }

    /**
     * Reads a TextView's text by id, as a String.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun systemAdvisorStoresAndShowsWhetherAnUpdateIsPending() {
        val (activity, service) = details("System Advisor")
        assertEquals(SystemAdvisor::class.java.name, service.component!!.className)
        runService(SystemAdvisor::class.java, service)
        idle()
        val screen = activity.window.decorView
        assertFalse(SharedPrefsManager.isUpdateAvailable(context))
        assertEquals("System is up to date", screen.text(R.id.item_first_line_text))
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.feature_tutorial_text).visibility)

        // The same service intent, run again under API level 28, must report a pending update.
        onApiLevel(28) { runService(SystemAdvisor::class.java, service) }
        idle()
        assertTrue(SharedPrefsManager.isUpdateAvailable(context))
        assertEquals("System update available", screen.text(R.id.item_first_line_text))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.feature_tutorial_text).visibility)
        assertTrue(screen.text(R.id.feature_tutorial_text).contains("System Update"))
        // The screen sets RESULT_OK once the check has reported.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    @Config(shadows = [OfflineConnectivityManager::class])
    fun systemAdvisorWithoutConnectionReportsTheError() {
        var status: Any? = null
        // Captures the status that SystemAdvisor broadcasts locally under the "response" action.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                status = intent.getSerializableExtra("IS_UPDATE_AVAILABLE")
            }
        }, IntentFilter("response"))
        // The service is run with no intent at all.
        runService(SystemAdvisor::class.java, null)
        assertEquals(UpdateStatus.CONNECTION_ERROR, status)
    }

    @Test
    fun passcodeCheckStoresAndShowsTheScreenLock() {
        // The device is made secure before the screen starts its check.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val (activity, service) = details("Passcode Check")
        assertEquals(PasscodeCheck::class.java.name, service.component!!.className)
        runService(PasscodeCheck::class.java, service)
        idle()
        assertTrue(SharedPrefsManager.isPasscodeSet(context))
        assertEquals("Screen lock is set", activity.window.decorView.text(R.id.item_first_line_text))
    }

    @Test
    fun safeWifiNeedsLocationPermission() {
        val activity = Robolectric.buildActivity(WifiCheckActivity::class.java).setup().get()
        // A denied location permission must show the placeholder instead of the Wi-Fi state.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.location_off_placeholder).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.wifi_state).visibility)
    }

    @Test
    fun safeWifiTellsEncryptedFromOpenNetworksAndStoresEachOutcome() {
        // Granted before the screen is created, so the screen starts SafeWiFiService on setup.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(WifiCheckActivity::class.java).setup().get()
        val service = shadowOf(activity).nextStartedService!!
        assertEquals(SafeWiFiService::class.java.name, service.component!!.className)
        val screen = activity.window.decorView
        val wifiManager = context.getSystemService(WifiManager::class.java)
        // With no scan results and no Wi-Fi transport, the check reports no connection.
        shadowOf(wifiManager).setScanResults(emptyList())

        // The service stays created between checks, as it does on a phone.
        val check = Robolectric.buildService(SafeWiFiService::class.java, service).create()
        check.startCommand(0, 1)
        idle()
        assertEquals("Your phone is not connected to Wi-Fi", screen.text(R.id.custom_button_center_text))

        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // WPA2 capabilities must give "Safe" and bare "[ESS]" must give "Unsafe"; the stored flag
        // follows each outcome in turn.
        for ((ssid, capabilities, state) in listOf(Triple("HomeNet", "[WPA2-PSK-CCMP][ESS]", "Safe"),
                Triple("CafeFree", "[ESS]", "Unsafe"))) {
            shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
            shadowOf(wifiManager).setScanResults(listOf(
                ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, -50, 2412)))
            check.startCommand(0, 2)
            idle()
            assertEquals(ssid, screen.text(R.id.custom_button_start_text))
            assertEquals(state, screen.text(R.id.custom_button_end_text))
            assertEquals(state == "Safe", SharedPrefsManager.isWifiSafe(context))
        }

        // A network missing from the scan list still gets an answer.
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Hidden") })
        // "Hidden" has no scan result, and it is reported "Unsafe".
        check.startCommand(0, 3)
        idle()
        assertEquals("Hidden", screen.text(R.id.custom_button_start_text))
        assertEquals("Unsafe", screen.text(R.id.custom_button_end_text))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun stateButtonTakesItsPaddingFromTheLayoutOnce() {
        // At xhdpi the density is 2.0, so 10dp becomes 20 px. The assertion shows that clearing
        // the button's own padding afterwards leaves parent_view's 20 px in place.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.buttonPaddingStart, "10dp").build()
        val button = MultiTextButton(context, attrs)
        button.setPadding(0, 0, 0, 0)
        assertEquals(20, button.findViewById<View>(R.id.parent_view).paddingLeft)
    }
}
