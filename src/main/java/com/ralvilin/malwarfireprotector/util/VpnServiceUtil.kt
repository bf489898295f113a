/*
 * Helpers around the ad-blocking VPN service that map status codes to display strings, restart the
 * service after boot, find a DNS server for the active network and register notification channels.
 * The boot check reads the VPN-enabled flag kept by SharedPrefsManager. It then sends
 * FirewallVpnService a START command together with a PendingIntent that opens AdBlockerActivity.
 * getDnsServers throws instead of returning null when no server can be found.
 */
package com.ralvilin.malwarfireprotector.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import androidx.annotation.StringRes
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.service.adBlocker.FirewallVpnService
import com.ralvilin.malwarfireprotector.service.adBlocker.constants.ServiceConstants
import com.ralvilin.malwarfireprotector.service.adBlocker.constants.enums.ServiceCommand
import com.ralvilin.malwarfireprotector.view.activity.AdBlockerActivity
import java.net.InetAddress

class VpnServiceUtil {
    companion object {
        /**
         * Each VPN_STATUS_* code maps to a string. Any other value throws IllegalArgumentException.
         */
        @StringRes fun getStringByVpnStatus(status: Int): Int = when (status) {
            ServiceConstants.VPN_STATUS_STARTING -> R.string.vpn_service_starting
            ServiceConstants.VPN_STATUS_RUNNING -> R.string.vpn_service_running
            ServiceConstants.VPN_STATUS_STOPPING -> R.string.vpn_service_stopping
            ServiceConstants.VPN_STATUS_WAITING_FOR_NETWORK -> R.string.vpn_service_waiting_for_network
            ServiceConstants.VPN_STATUS_RECONNECTING -> R.string.vpn_service_reconnecting
            ServiceConstants.VPN_STATUS_RECONNECTING_NETWORK_ERROR -> R.string.vpn_service_error
            ServiceConstants.VPN_STATUS_STOPPED -> R.string.vpn_service_stopped
            else -> throw IllegalArgumentException("Invalid value for VPN Status : $status")
        }

        fun checkVpnConnectionOnBoot(context: Context) {
            if (!SharedPrefsManager.isAdBlockerEnabled(context)) return         //nothing to do if the user left the ad blocker off

            val vpnIntent = VpnService.prepare(context)                         //non-null when the user's VPN consent is still needed
            if (vpnIntent != null) {
                // Clearing the flag makes later boots return early at the check above until the
                // blocker is enabled again.
                SharedPrefsManager.setAdBlockerEnabled(context, false)
            }

            val intent = Intent(context, FirewallVpnService::class.java)
            // The command is sent as the enum's ordinal, so reordering ServiceCommand changes the
            // number the service receives.
            intent.putExtra(ServiceConstants.VPN_INTENT_KEY, ServiceCommand.START.ordinal)
            // Carries a PendingIntent that opens AdBlockerActivity when it is sent.
            intent.putExtra(
                ServiceConstants.VPN_NOTIFICATION_INTENT,
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(
                        context,
                        AdBlockerActivity::class.java
                    ),
                    0
                )
            )

            context.startService(intent)
        }

        fun isServiceStopped(status: Int) = status == ServiceConstants.VPN_STATUS_STOPPED

        /**
         * Returns one address: it picks the first connected network whose type and subtype equal
         * the active network's, then takes the first DNS server in that network's link properties.
         */
        fun getDnsServers(context: Context): InetAddress {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo

            // With no active network there is nothing to match against, so this throws
            // RuntimeException instead of returning null.
            activeNetworkInfo ?: throw RuntimeException("No DNS Server")

            // First connected network matching the active network's type and subtype
            val activeNetwork =
                connectivityManager.allNetworks.filter { network: Network ->
                    val networkInfo = connectivityManager.getNetworkInfo(network)
                    networkInfo?.let {
                        it.isConnected
                                && it.type == activeNetworkInfo.type
                                && it.subtype == activeNetworkInfo.subtype
                    } ?: false
                }.getOrNull(0)

            val dns =
                activeNetwork?.let { network: Network ->
                    connectivityManager.getLinkProperties(network)?.dnsServers
                }

            // A missing network or missing link properties throws RuntimeException, while an empty
            // server list makes first() throw NoSuchElementException instead.
            return dns?.first() ?: throw RuntimeException("No DNS Server")
        }

        /**
         * Registers a channel with default importance and returns the same id, so a caller can
         * pass the result straight to a notification builder; registering an existing id again
         * does not create a duplicate channel.
         */
        fun createNotificationChannel(channelId: String, channelName: String): String {
            val channel =
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            // Private visibility shows the notification on a secure lock screen but hides its
            // content.
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val notificationManager =
                MainApplication.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            return channelId
        }
    }
}
