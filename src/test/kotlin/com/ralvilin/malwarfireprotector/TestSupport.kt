/*
 * Helpers shared by the Robolectric tests, whose main looper only runs posted work when idled.
 * waitUntil mixes idling with real-time polling, so work finishing on other threads is also seen.
 */
package com.ralvilin.malwarfireprotector

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

val context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper's due work. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper's due work, and waits up to five seconds for the condition. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        idle()
        if (condition()) return
        // The condition is tested before the deadline, so a condition met on the last pass still
        // passes; after five seconds of wall time it fails with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The next activity the given one started, or null. */
fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** Runs the service that [intent] starts, as the system would. */
fun <T : Service> runService(serviceClass: Class<T>, intent: Intent?): T =
    Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get()

/** Runs [block] as on a device of the given API level. */
fun onApiLevel(level: Int, block: () -> Unit) {
    val actual = Build.VERSION.SDK_INT
    // SDK_INT is final, so it is set by reflection and restored in finally even when block throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    try {
        block()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", actual)
    }
}
