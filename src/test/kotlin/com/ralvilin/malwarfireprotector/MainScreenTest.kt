/*
 * Drives the main category list and the Security sub-feature list under Robolectric, reading rows
 * from bound view holders and checking the intent each click starts. Flags set through
 * SharedPrefsManager decide what a row shows and whether a tap opens a screen or an activation
 * dialog. Results from other screens are injected with receiveResult. Lookups poll through
 * waitUntil because layout and binding only happen as the main looper runs.
 */
package com.ralvilin.malwarfireprotector

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralvilin.malwarfireprotector.model.Feature
import com.ralvilin.malwarfireprotector.model.FeatureCategory
import com.ralvilin.malwarfireprotector.service.SystemAdvisor
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.activity.AdBlockerActivity
import com.ralvilin.malwarfireprotector.view.activity.FeatureDetailsActivity
import com.ralvilin.malwarfireprotector.view.activity.MainActivity
import com.ralvilin.malwarfireprotector.view.activity.PremiumMultipleActivity
import com.ralvilin.malwarfireprotector.view.activity.SettingsActivity
import com.ralvilin.malwarfireprotector.view.activity.SubfeaturesActivity
import com.ralvilin.malwarfireprotector.view.activity.WifiCheckActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /** The row at the position, laid out and bound. */
    private fun RecyclerView.row(position: Int): View {
        // Scrolling asks for the position to be laid out, but there is no holder until the looper
        // runs that pass, so waitUntil idles and polls before the holder is read.
        scrollToPosition(position)
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.secondLine() = findViewById<TextView>(R.id.item_second_line_text).text.toString()

    private fun View.icon() = shadowOf(findViewById<ImageView>(R.id.list_item_image_icon).drawable).createdFromResId

    /**
     * Blocks until the adapter holds the three categories, which the tests index as Security,
     * Wi-Fi and ad blocking at 0, 1 and 2.
     */
    private fun categories(activity: Activity): RecyclerView =
        activity.findViewById<RecyclerView>(R.id.app_features_recycler_view).also { list ->
            waitUntil { list.adapter!!.itemCount == 3 }
        }

    private fun Activity.startedClass() = nextStarted()!!.component!!.className

    /**
     * Clicks a button of the newest AlertDialog, then idles so its effect on the preferences lands
     * before the next check.
     */
    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun freeUserSeesPremiumCategoriesAndSettingsResultUnlocksThem() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val list = categories(activity)
        assertEquals("Your device needs attention", list.row(0).secondLine())
        assertEquals("Premium", list.row(1).secondLine())
        assertEquals("Premium", list.row(2).secondLine())

        // For a free user, a premium row opens the multiple-plan screen with FROM_MAIN true
        // instead of its feature screen.
        list.row(1).performClick()
        val premium = activity.nextStarted()!!
        assertEquals(PremiumMultipleActivity::class.java.name, premium.component!!.className)
        assertTrue(premium.getBooleanExtra("FROM_MAIN", false))

        activity.findViewById<View>(R.id.toolbar_right_action_container).performClick()
        val settings = activity.nextStarted()!!
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // Hands back a settings result carrying PREMIUM_FOR_RESULT true. The premium flag must be
        // stored at once, and after a pause and resume row 1 shows its Wi-Fi status instead of
        // Premium.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, Intent().putExtra("PREMIUM_FOR_RESULT", true))
        assertTrue(SharedPrefsManager.isPremium(context))
        controller.pause().resume()
        assertEquals("Check your Wi-Fi", list.row(1).secondLine())
    }

    @Test
    fun inactiveCategoryAsksForActivationAndActiveOneOpensItsScreen() {
        SharedPrefsManager.setIsPremium(context, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = categories(activity)
        list.row(0).performClick()
        val security = activity.nextStarted()!!
        assertEquals(SubfeaturesActivity::class.java.name, security.component!!.className)
        assertEquals("Security", security.getParcelableExtra<FeatureCategory>("FEATURE_CATEGORY_EXTRA")!!.categoryTitle)

        list.row(1).performClick()
        // With safe Wi-Fi inactive, a tap shows a dialog: the negative button leaves it off, the
        // positive one turns it on, and only then does a tap open WifiCheckActivity.
        answerDialog(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(SharedPrefsManager.isSafeWifiActive(context))
        list.row(1).performClick()
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(SharedPrefsManager.isSafeWifiActive(context))
        list.row(1).performClick()
        assertEquals(WifiCheckActivity::class.java.name, activity.startedClass())

        SharedPrefsManager.setIsAdBlockActive(context, true)
        list.row(2).performClick()
        assertEquals(AdBlockerActivity::class.java.name, activity.startedClass())
    }

    @Test
    fun securityScreenListsItsFeaturesAndOpensOnlyActiveOnes() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        categories(main).row(0).performClick()
        // Reuses the intent the Security row started, so the sub-feature screen gets the same
        // category extra.
        val activity = Robolectric.buildActivity(SubfeaturesActivity::class.java, main.nextStarted()).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.subfeatures_recycler_view)
        val advisor = list.row(0)
        assertEquals("System is up to date", advisor.secondLine())
        assertEquals("No screen lock", list.row(1).secondLine())
        assertEquals(R.drawable.ic_system, list.row(0).icon())
        assertEquals(R.drawable.ic_unlock, list.row(1).icon())

        // The advisor starts inactive, so a tap shows a dialog and starts nothing; once it is
        // active, the same row opens FeatureDetailsActivity for that feature.
        advisor.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, activity.nextStarted())
        SharedPrefsManager.setIsAdvisorActive(context, true)
        advisor.performClick()
        val details = activity.nextStarted()!!
        assertEquals(FeatureDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("System Advisor", details.getParcelableExtra<Feature>("subfeature_extra")!!.featureTitle)

        // The check's result refreshes the row the list already shows.
        val check = Robolectric.buildActivity(FeatureDetailsActivity::class.java, details).setup().get()
        // The service the details screen started runs with SDK_INT set to 28. Idling delivers its
        // result to that screen, whose result code and intent are then handed to the list.
        onApiLevel(28) { runService(SystemAdvisor::class.java, shadowOf(check).nextStartedService) }
        idle()
        shadowOf(activity).receiveResult(details, shadowOf(check).resultCode, shadowOf(check).resultIntent)
        assertEquals("System update available", list.row(0).secondLine())
        assertEquals(R.drawable.ic_system_red, list.row(0).icon())

        // Built with no intent, the screen has no category and is expected to show an empty list.
        val empty = Robolectric.buildActivity(SubfeaturesActivity::class.java).setup().get()
        assertEquals(0, empty.findViewById<RecyclerView>(R.id.subfeatures_recycler_view).adapter!!.itemCount)
    }
}
