package com.ralvilin.malwarfireprotector.service

import android.app.KeyguardManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager

/**
 * Service checks for passcode security in device
 */
class PasscodeCheck : Service(){

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        //Sets status into SharedPreferences for further usage
        SharedPrefsManager.setIsPasscodeSet(this, isPassOrPinSet())
        // The keyguard is queried again here, so the stored value and the broadcast value come
        // from separate calls.
        sendResponseBroadcast(isPassOrPinSet())

        //Service is not restarted if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * Checks if either Pin or Passcode are set
     */
    private fun isPassOrPinSet(): Boolean {
        val keyguardManager: KeyguardManager =
                getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // True when a PIN, pattern or password is set.
        return keyguardManager.isDeviceSecure
    }

    /**
     * Creates broadcast and pass boolean for further usage in broadcast receiver
     */
    private fun sendResponseBroadcast(isSecured: Boolean){
        // SafeWiFiService sends on the same "message" action, so receivers tell the two apart by
        // extra key.
        val intent = Intent("message")
        intent.putExtra(AppConstants.IS_PASSCODE_SET, isSecured)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
