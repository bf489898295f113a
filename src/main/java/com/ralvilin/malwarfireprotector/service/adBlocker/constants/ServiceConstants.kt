/*
 * Holds the shared names, intent keys and integer codes for the ad-blocking VPN service, its
 * notification channel, its status broadcasts and the stored enabled flag.
 */
package com.ralvilin.malwarfireprotector.service.adBlocker.constants

class ServiceConstants {
    companion object {
        const val VPN_NOTIFICATION_TITLE: String = "WebProtector AdBlocker"

        const val VPN_SERVICE_CHANNEL_ID: String = "VPN_CHANNEL"

        const val VPN_INTENT_KEY: String = "COMMAND"
        const val VPN_INTENT_EXTRA: String = "VPN_STATUS"
        const val VPN_NOTIFICATION_INTENT: String = "NOTIFICATION_INTENT"
        const val VPN_REQUEST_CODE: Int = 0

        const val VPN_SHARED_PREFS_FILE_KEY: String = "VPN_SHARED_PREFS"
        const val VPN_SHARED_PREFS_IS_VPN_ENABLED: String = "IS_VPN_ENABLED"
        const val VPN_TAG: String = "VPN_SERVICE"
        const val VPN_THREAD: String = "WebProtectorVpnThread"

        const val VPN_UPDATE_STATUS_INTENT: String =
            "com.ralvilin.malwarfireprotector.UPDATE_STATUS"

        /**
         * Status codes run from 0 to 6 without gaps, so each state has its own value for a
         * receiver to switch on.
         */
        const val VPN_STATUS_STARTING: Int = 0
        const val VPN_STATUS_RUNNING: Int = 1
        const val VPN_STATUS_STOPPING: Int = 2
        const val VPN_STATUS_WAITING_FOR_NETWORK: Int = 3
        const val VPN_STATUS_RECONNECTING: Int = 4
        const val VPN_STATUS_RECONNECTING_NETWORK_ERROR: Int = 5
        const val VPN_STATUS_STOPPED: Int = 6

        /**
         * Message codes 0 and 1 reuse the values of the first two status codes, so the two sets
         * must not share one field.
         */
        const val VPN_MESSAGE_REQUEST_UPDATE: Int = 0
        const val VPN_MESSAGE_CHANGED: Int = 1

        /**
         * MAX_RETRY_TIME works out to 120, 24 times MIN_RETRY_TIME.
         */
        const val MIN_RETRY_TIME = 5
        const val MAX_RETRY_TIME = 2 * 60
    }
}
