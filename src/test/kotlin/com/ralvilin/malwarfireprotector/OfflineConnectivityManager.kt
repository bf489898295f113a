/*
 * Makes getActiveNetwork return null, so the app sees no network; LaunchTest installs it through
 * @Config.
 */
package com.ralvilin.malwarfireprotector

import android.net.ConnectivityManager
import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

/** A device with no network, from before MainApplication starts. */
@Implements(ConnectivityManager::class)
class OfflineConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun getActiveNetwork(): Network? = null
}
