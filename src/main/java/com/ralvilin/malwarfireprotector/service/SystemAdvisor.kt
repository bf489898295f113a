package com.ralvilin.malwarfireprotector.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager

/**
 * Service checks system updates
 */
class SystemAdvisor : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        checkSystemUpdate()

        return START_NOT_STICKY;
    }

    /**
     * Checks for system update:
     * 1 - Firstly checks the release version of device and stores the result
     * 2 - Secondly checks whether Internet connection is available
     * 3 - Creates broadcast to pass the update status in your Activity
     */
    private fun checkSystemUpdate() {

        // Any API level below 29 counts as an update available.
        val isUpdateAvailable = Build.VERSION.SDK_INT < 29
        // The flag is stored before connectivity is checked, so it is saved even when
        // CONNECTION_ERROR is broadcast.
        SharedPrefsManager.setIsUpdateAvailable(this, isUpdateAvailable)

        if (isConnectionAvailable()) {
            if (isUpdateAvailable) {
                sendResponseBroadcast(UpdateStatus.UPDATE_AVAILABLE)
            } else {
                sendResponseBroadcast(UpdateStatus.UPDATE_UNAVAILABLE)
            }
        } else {
            sendResponseBroadcast(UpdateStatus.CONNECTION_ERROR)
        }
    }

    /**
     * Checks if Internet connection is available
     */
    private fun isConnectionAvailable(): Boolean {
        var result = false
        val connectivityManager = getSystemService(
                Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        // result stays false with no active network or no capabilities. Only Wi-Fi, cellular or
        // Ethernet count, so a Bluetooth-only network gives false.
        connectivityManager.run {
            connectivityManager.activeNetwork?.run {
                connectivityManager.getNetworkCapabilities(this)?.run {
                    result = when {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                        else -> false
                    }
                }
            }
        }
        return result
    }

    /**
     * Creates broadcast and pass update status for further usage in broadcast receiver
     */
    private fun sendResponseBroadcast(updateStatus: UpdateStatus){
        // This uses the "response" action, not "message". The enum goes out as a Serializable
        // under "IS_UPDATE_AVAILABLE".
        val intent = Intent("response")
        intent.putExtra(AppConstants.IS_UPDATE_AVAILABLE, updateStatus)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
