package com.ralvilin.malwarfireprotector.service

import android.app.Service
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.WifiNetwork
import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.ConnectionUtil

/**
 * Service checks if network is safe
 */
class SafeWiFiService : Service(){

    private lateinit var wifiManager: WifiManager
    private lateinit var currentSSID: String
    private lateinit var wifiInfo: WifiInfo
    private var networkList: MutableList<ScanResult> = mutableListOf()
    private var wifiNetwork = WifiNetwork()

    override fun onCreate() {
        super.onCreate()
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Scan results and connection info are read at each start, so every check sees the
        // network the phone is on now.
        networkList = wifiManager.scanResults
        wifiInfo = wifiManager.connectionInfo
        // WifiInfo.ssid wraps the name in double quotes but ScanResult.SSID does not; stripping
        // them lets the two compare equal.
        currentSSID = wifiInfo.ssid.replace("\"", "")

        // Checks Wi-Fi connection
        if (!ConnectionUtil.isWifiConnected()) {
            wifiNetwork = getWifiConnectionResult(isConnected = false, isWifiSafe = false)
            sendResponseBroadcast(wifiNetwork)
        } else {
            // Goes through the collection of networks SSID and matches with your Wi-Fi SSID
            networkList.forEach { networkResult ->
                if (currentSSID == networkResult.SSID) {
                    // If connected network have one of the following security, we consider it safe
                    // Otherwise it could be unsafe
                    if (networkResult.capabilities.contains("WPA2") ||
                            networkResult.capabilities.contains("WPA") ||
                            networkResult.capabilities.contains("WEP")
                    ) {
                        // Substring matches, so "WPA" also covers "WPA2" and "WPA3". For example
                        // "[WPA2-PSK-CCMP][ESS]" counts as safe, while an open "[ESS]" does not.
                        // One broadcast goes out per matching scan entry.
                        sendResponseBroadcast(getWifiConnectionResult(isConnected = true, isWifiSafe = true))
                    } else {
                        sendResponseBroadcast(getWifiConnectionResult(isConnected = true, isWifiSafe = false))
                    }
                }
            }
            // With no scan entry for the network its encryption is unknown, so it could be unsafe
            if (networkList.none { it.SSID == currentSSID }) {
                sendResponseBroadcast(getWifiConnectionResult(isConnected = true, isWifiSafe = false))
            }
        }
        // The service is not restarted if it gets killed.
        return START_NOT_STICKY
    }

    /**
     * Creates broadcast and pass network data for further usage in broadcast receiver
     */
    private fun sendResponseBroadcast(wifiNetwork: WifiNetwork) {
        // The WifiNetwork travels as a Parcelable under "IS_CHECKED".
        val intent = Intent("message")
        intent.putExtra(AppConstants.IS_WIFI_CHECK_SUCCESSFUL, wifiNetwork)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * This function builds Wi-Fi data based on current connection state.
     */
    private fun getWifiConnectionResult(isConnected: Boolean, isWifiSafe: Boolean): WifiNetwork {
        // The disconnected result keeps the default empty name and isWifiSafe false.
        return when {
            isConnected -> if (isWifiSafe) {
                WifiNetwork(
                    wifiNetworkName = currentSSID,
                    isCurrentlyConnected = true,
                    isWifiSafe = true,
                    connectionStateMessage = "Safe",
                    iconResId = R.drawable.ic_wifi,
                    stateColorResId = R.color.colorActiveGreen
                )
            } else {
                WifiNetwork(
                    wifiNetworkName = currentSSID,
                    isCurrentlyConnected = true,
                    isWifiSafe = false,
                    connectionStateMessage = "Unsafe",
                    iconResId = R.drawable.ic_wifi,
                    stateColorResId = R.color.colorInactiveRed
                )
            }
            else -> WifiNetwork(
                isCurrentlyConnected = false,
                connectionStateMessage = "Your phone is not connected to Wi-Fi",
                iconResId = R.drawable.ic_wifi_slashed,
                stateColorResId = R.color.white
            )
        }
    }
}
