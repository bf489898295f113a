/*
 * Stores and reads the app's on/off switches as booleans in three private preference files:
 * general settings, a first-time-user file and the ad blocker service's own file. Each setter
 * writes one key through the core-ktx edit block, which applies asynchronously, and each getter
 * reads with a fixed default. That default is false for every switch except the first-time flag.
 * Two helpers translate feature titles shown in dialogs into these switches, so the title strings
 * must match the caller's text exactly.
 */
package com.ralvilin.malwarfireprotector.util

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import androidx.core.content.edit
import com.ralvilin.malwarfireprotector.service.adBlocker.constants.ServiceConstants

object SharedPrefsManager {

    /**
     * Name of the general settings file; every key declared below lives in it, while the
     * first-time and VPN keys live in files named elsewhere.
     */
    private const val APP_SETTINGS_SHARED_PREFS = "APP_SETTINGS"

    /**
     * This ad-block key is separate from the VPN-enabled key in the service file; writing one
     * never changes the other.
     */
    private const val APP_SETTINGS_IS_AD_BLOCK_ACTIVE = "IS_BLOCKER_ACTIVE"
    private const val APP_SETTINGS_IS_PREMIUM = "IS_PREMIUM_VALUE"
    private const val APP_SETTINGS_IS_PASSCODE_SET = "PASSCODE_SET"
    private const val APP_SETTINGS_IS_PASSCODE_ACTIVE = "IS_PASSCODE_ACTIVE"
    private const val APP_SETTINGS_IS_SECURITY_ACTIVE = "IS_SECURITY_ACTIVE"
    private const val APP_SETTINGS_IS_ADVISOR_ACTIVE = "IS_ADVISOR_ACTIVE"
    private const val APP_SETTINGS_IS_SAFE_WIFI_ACTIVE = "IS_WIFI_ACTIVE"
    private const val APP_SETTINGS_IS_WIFI_SAFE = "IS_WIFI_SAFE"
    private const val APP_SETTINGS_IS_UPDATE_AVAILABLE = "UPDATE_AVAILABLE"

    /**
     * Android caches preferences per file name within a process, so repeated calls read and write
     * the same in-memory copy.
     */
    private fun getSharedPreferences(context: Context) =
        context.getSharedPreferences(APP_SETTINGS_SHARED_PREFS, MODE_PRIVATE)

    private fun getFirstUserSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(
            AppConstants.FIRST_TIME_USER_SHARED_PREFS_FILE,
            MODE_PRIVATE
        )

    private fun getAdBlockerPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(
            ServiceConstants.VPN_SHARED_PREFS_FILE_KEY,
            MODE_PRIVATE
        )

    /**
     * Turns on the switch for a dialog title; only four exact titles are handled, and any other
     * title, "Security" included, writes nothing.
     */
    fun setIsActiveFromDialog(context: Context, featureTitle: String) =
        when (featureTitle) {
            "System Advisor" -> {
                setIsAdvisorActive(context, true)
            }
            "AdBlocker" -> {
                setIsAdBlockActive(context, true)
            }
            "Passcode Check" -> {
                setIsPasscodeActive(context, true)
            }
            "Safe Wi-Fi" -> {
                setIsSafeWifiActive(context, true)
            }
            else -> {}
        }

    /**
     * Defaults to true, so a fresh install or cleared data counts as a first-time user until
     * setIsFirstTimeUser(false) is called.
     */
    fun isFirstTimeUser(context: Context): Boolean =
        getFirstUserSharedPreferences(context).getBoolean(AppConstants.IS_FIRST_TIME_USER, true)


    fun setIsFirstTimeUser(context: Context, newValue: Boolean) {
        getFirstUserSharedPreferences(context).edit {
            putBoolean(AppConstants.IS_FIRST_TIME_USER, newValue)
        }
    }

    /**
     * Reads the switch behind a title; "Security" always reports true without reading storage, and
     * unknown titles report false.
     */
    fun getIsActiveByTitle(context: Context, featureTitle: String): Boolean =
        when (featureTitle) {
            "System Advisor" -> {
                isAdvisorActive(context)
            }
            "AdBlocker" -> {
                isAdBlockActive(context)
            }
            "Passcode Check" -> {
                isPasscodeActive(context)
            }
            "Safe Wi-Fi" -> {
                isSafeWifiActive(context)
            }
            "Security" -> {
                true
            }
            else -> false
        }

    fun setIsPasscodeSet(context: Context, newValue: Boolean) {
        // edit with no commit argument uses apply(), so the in-memory value changes at once and
        // the disk write happens later; the other setters behave the same way.
        getSharedPreferences(context).edit {
            putBoolean(APP_SETTINGS_IS_PASSCODE_SET, newValue)
        }
    }

    fun setIsUpdateAvailable(context: Context, newValue: Boolean) {
        getSharedPreferences(context).edit {
            putBoolean(APP_SETTINGS_IS_UPDATE_AVAILABLE, newValue)
        }
    }

    fun setIsPremium(context: Context, newValue: Boolean) {
        getSharedPreferences(context).edit {
            putBoolean(APP_SETTINGS_IS_PREMIUM, newValue)
        }
    }

    fun setIsSecurityActive(context: Context, newValue: Boolean) {
        getSharedPreferences(context).edit {
            putBoolean(APP_SETTINGS_IS_SECURITY_ACTIVE, newValue)
        }
    }

    fun setIsAdvisorActive(context: Context, newValue: Boolean) {
        getSharedPreferences(context).edit {
            putBoolean(APP_SETTINGS_IS_ADVISOR_ACTIVE, newValue)
        }
    }

    fun setIsPasscodeActive(context: Context, newValue: Boolean) {
        getSharedPreferences(context).edit {
            putBoolean(APP_SETTINGS_IS_PASSCODE_ACTIVE, newValue)
        }
    }

    fun setIsSafeWifiActive(context: Context, newValue: Boolean) {
        getSharedPreferences(context).edit {
            putBoolean(APP_SETTINGS_IS_SAFE_WIFI_ACTIVE, newValue)
        }
    }

    fun setIsWifiSafe(context: Context, newValue: Boolean) {
        getSharedPreferences(context).edit {
            putBoolean(APP_SETTINGS_IS_WIFI_SAFE, newValue)
        }
    }

    fun setIsAdBlockActive(context: Context, newValue: Boolean) {
        getSharedPreferences(context).edit {
            putBoolean(APP_SETTINGS_IS_AD_BLOCK_ACTIVE, newValue)
        }
    }

    /**
     * Writes the VPN-enabled flag in the ad blocker service's file, the same flag VpnServiceUtil
     * checks at boot.
     */
    fun setAdBlockerEnabled(context: Context, newValue: Boolean) {
        getAdBlockerPrefs(context).edit {
            putBoolean(ServiceConstants.VPN_SHARED_PREFS_IS_VPN_ENABLED, newValue)
        }
    }

    /**
     * Defaults to false, so the blocker counts as off until setAdBlockerEnabled(true) has been
     * written.
     */
    fun isAdBlockerEnabled(context: Context): Boolean {
        return getAdBlockerPrefs(context).getBoolean(ServiceConstants.VPN_SHARED_PREFS_IS_VPN_ENABLED, false)
    }

    fun isPasscodeSet(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(APP_SETTINGS_IS_PASSCODE_SET, false)

    /**
     * Logs the stored value, then reads it again for the return; both reads default to false when
     * the key was never set.
     */
    fun isSecurityActive(context: Context): Boolean {
        KotlinLog.result("isSecurityActive", getSharedPreferences(context).getBoolean(
            APP_SETTINGS_IS_SECURITY_ACTIVE,
            false
        ).toString())
        return getSharedPreferences(context).getBoolean(APP_SETTINGS_IS_SECURITY_ACTIVE, false)
    }

    fun isUpdateAvailable(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(APP_SETTINGS_IS_UPDATE_AVAILABLE, false)

    fun isPremium(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(APP_SETTINGS_IS_PREMIUM, false)

    fun isAdvisorActive(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(APP_SETTINGS_IS_ADVISOR_ACTIVE, false)

    fun isPasscodeActive(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(APP_SETTINGS_IS_PASSCODE_ACTIVE, false)

    fun isSafeWifiActive(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(APP_SETTINGS_IS_SAFE_WIFI_ACTIVE, false)

    fun isWifiSafe(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(APP_SETTINGS_IS_WIFI_SAFE, false)

    /**
     * Reads the app-settings ad-block switch, not the service file's VPN-enabled flag that
     * isAdBlockerEnabled reads.
     */
    fun isAdBlockActive(context: Context): Boolean =
        getSharedPreferences(context).getBoolean(APP_SETTINGS_IS_AD_BLOCK_ACTIVE, false)
}
