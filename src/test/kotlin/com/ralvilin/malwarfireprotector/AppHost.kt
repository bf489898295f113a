/*
 * Walks the app screen by screen. Each pass builds the activity that the current intent names,
 * lets the main looper run queued work for up to five seconds, prints the visible texts, and then
 * follows the next activity that screen started. The walk ends at the first screen that starts
 * none.
 */
package com.ralvilin.malwarfireprotector

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The app's host here (`./build.sh start`): starts the launcher activity that the manifest names on
 * a device that is offline at start, follows every screen the app opens by itself, and prints each
 * with its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OfflineConnectivityManager::class])
class AppHost {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        while (intent != null) {
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            println("== Screen: ${activityClass.simpleName}")
            printTexts(activity.window.decorView)
            // Only the first activity a screen started is followed.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun printTexts(view: View) {
        // A view that isn't shown is skipped together with its whole subtree; the rest are visited
        // depth first, in child order.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("   ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
