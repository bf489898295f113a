/*
 * Tests the settings screen, which keeps a progress bar up until billing settles on the free or
 * premium preference fragment. settings() polls until the fragment container is visible, checks
 * that the progress bar is gone and returns the fragment, and click() presses a preference by its
 * string-resource key. The tests follow switches into SharedPrefsManager, links into started
 * intents and the back action into the activity result. The last test holds back a test-owned
 * billing service's answer until the activity has saved its state.
 */
package com.ralvilin.malwarfireprotector

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.activity.PremiumMultipleActivity
import com.ralvilin.malwarfireprotector.view.activity.SettingsActivity
import com.ralvilin.malwarfireprotector.view.fragment.FreeSettingsFragment
import com.ralvilin.malwarfireprotector.view.fragment.PremiumSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun SettingsActivity.settings(): PreferenceFragmentCompat {
        waitUntil { findViewById<View>(R.id.settings_parent).visibility == View.VISIBLE }
        assertEquals(View.GONE, findViewById<View>(R.id.settings_progress_bar).visibility)
        return supportFragmentManager.findFragmentById(R.id.settings_parent) as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.click(key: Int) = findPreference<Preference>(getString(key))!!.performClick()

    @Test
    fun unpaidGetsFreeSettingsWhoseSwitchesAndLinksWork() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        val settings = activity.settings()
        assertTrue(settings is FreeSettingsFragment)

        // The advisor switch turns on at once, but the security flag stays off while the screen is
        // open and is only true after destroy.
        settings.click(R.string.key_sys_advisor)
        assertTrue(SharedPrefsManager.isAdvisorActive(context))
        assertFalse(SharedPrefsManager.isSecurityActive(context))
        settings.click(R.string.key_passcode_check)
        assertTrue(SharedPrefsManager.isPasscodeActive(context))

        // The share row starts an ACTION_CHOOSER intent, so it is matched by action; the other
        // rows are matched by the data URI they open.
        val links = listOf(R.string.key_share_with to Intent.ACTION_CHOOSER, R.string.key_about_us to "https://example.com/about",
            R.string.key_contact_us to "mailto:support@example.com", R.string.key_terms_of_use to "https://example.com/terms",
            R.string.key_privacy_policy to "https://example.com/privacy")
        for ((key, target) in links) {
            settings.click(key)
            val intent = activity.nextStarted()!!
            assertEquals(target, if (key == R.string.key_share_with) intent.action else intent.dataString)
        }

        activity.findViewById<View>(R.id.toolbar_left_action_container).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The default of true makes a missing extra fail as well, so this proves an unpaid user
        // gets PREMIUM_FOR_RESULT false explicitly.
        assertFalse(shadowOf(activity).resultIntent.getBooleanExtra("PREMIUM_FOR_RESULT", true))
        controller.destroy()
        assertTrue(SharedPrefsManager.isSecurityActive(context))
    }

    @Test
    fun accountTypeOpensThePremiumScreenAndAPurchaseShowsPremiumSettings() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.settings().click(R.string.key_account_type)
        val premium = activity.nextStarted()!!
        assertEquals(PremiumMultipleActivity::class.java.name, premium.component!!.className)
        // The plan screen is asked to report back with PREMIUM_FOR_RESULT, and the same key
        // carries the purchase back in.
        assertTrue(premium.getBooleanExtra("PREMIUM_FOR_RESULT", false))

        shadowOf(activity).receiveResult(premium, Activity.RESULT_OK, Intent().putExtra("PREMIUM_FOR_RESULT", true))
        // Idling runs the fragment swap the result triggers before settings() looks again; a
        // purchase must bring in the premium fragment.
        idle()
        val settings = activity.settings()
        assertTrue(settings is PremiumSettingsFragment)
        settings.click(R.string.key_ad_blocker)
        assertTrue(SharedPrefsManager.isAdBlockActive(context))
        settings.click(R.string.key_safe_wifi)
        assertTrue(SharedPrefsManager.isSafeWifiActive(context))

        activity.findViewById<View>(R.id.toolbar_left_action_container).performClick()
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("PREMIUM_FOR_RESULT", false))
    }

    @Test
    fun billingAnswerAfterTheStateIsSavedStillShowsTheSettings() {
        // A Play Store whose billing service answers "unavailable" once the test lets it.
        val answer = CountDownLatch(1)
        val billing = object : Binder() {
            // Each transaction waits on the latch for up to ten seconds. It then replies with the
            // no-exception header an AIDL reply starts with, followed by BILLING_UNAVAILABLE.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                answer.await(10, TimeUnit.SECONDS)
                reply?.writeNoException()
                reply?.writeInt(BillingResponseCode.BILLING_UNAVAILABLE)
                return true
            }
        }
        // Makes the billing bind intent resolve to a Play Store component, and binds that
        // component to the binder above.
        val store = ComponentName("com.android.vending", "InAppBillingService")
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(store.packageName),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = store.packageName; name = store.className } })
        shadowOf(context).setComponentNameAndServiceForBindService(store, billing)

        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // The answer is released only after onSaveInstanceState, when a plain
        // FragmentTransaction.commit would throw; the fragment must still be added while the
        // activity is stopped.
        controller.pause().stop().saveInstanceState(Bundle())
        answer.countDown()
        waitUntil { controller.get().supportFragmentManager.findFragmentById(R.id.settings_parent) != null }
        // Back in the foreground, unavailable billing must leave the free fragment showing.
        controller.restart().resume()
        assertTrue(controller.get().settings() is FreeSettingsFragment)
    }
}
