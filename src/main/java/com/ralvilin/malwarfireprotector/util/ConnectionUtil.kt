/*
 * Reports whether the active network uses cellular or Wi-Fi transport, getting ConnectivityManager
 * from the application context on every call. isInternetConnectionAvailable tries cellular first
 * and queries Wi-Fi only when that is false. An active network with neither transport, such as
 * Ethernet, counts as no connection.
 */
package com.ralvilin.malwarfireprotector.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class ConnectionUtil {

    companion object {

        /** Checks if cellular connection is present*/
        private fun isCellularConnectionAvailable(): Boolean {
            val connectivityManager =
                MainApplication.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var result = false
            connectivityManager.run {
                // With no active network this block is skipped and result stays false.
                connectivityManager.activeNetwork?.run {
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(this)
                    // Null capabilities also give false.
                    result = networkCapabilities?.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) ?: false
                }
            }

            return result
        }

        /** Checks if wifi connection is present*/
        fun isWifiConnected(): Boolean {
            // Unlike the cellular check, any exception here is caught and reported as false.
            return try {
                val connectivityManager =
                    MainApplication.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                connectivityManager.getNetworkCapabilities(
                    connectivityManager.activeNetwork
                )?.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) ?: false

            } catch (e: Exception) {
                false
            }
        }

        /** Checks if internet connection available -> cellular or Wi-Fi */
        fun isInternetConnectionAvailable(): Boolean =
            isCellularConnectionAvailable() || isWifiConnected()
    }

}
