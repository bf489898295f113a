/*
 * Shows whether the Wi-Fi network in use is judged safe. It needs fine location permission, and
 * once that is held, either already or after the prompt, it starts the service from
 * ScreenRoutingUtil.getSafeWifiServiceIntent. Results come back as local broadcasts with action
 * "message" carrying a WifiNetwork parcel. The receiver saves the safety flag, sets the broadcast
 * intent as this screen's RESULT_OK result and redraws the state row. Views are bound in setViews
 * before the permission request, because the permission result and setWifiState both use them.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.WifiNetwork
import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.ScreenRoutingUtil
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.util.setStatusBarColor
import com.ralvilin.malwarfireprotector.view.customViews.ActionClickListener
import com.ralvilin.malwarfireprotector.view.customViews.MultiTextButton
import com.ralvilin.malwarfireprotector.view.customViews.RecyclingToolbar

class WifiCheckActivity : AppCompatActivity() {

    private lateinit var toolbar: RecyclingToolbar
    private lateinit var title: TextView
    private lateinit var stateIcon: ImageView
    private lateinit var placeholder: View
    private lateinit var wifiStateItem: MultiTextButton
    private lateinit var wifiCheckBroadcastReceiver: BroadcastReceiver
    private lateinit var wifiCheckParent: View
    /**
     * Holds the last network received by broadcast; before any arrives it is a default instance.
     */
    private var wifiNetwork: WifiNetwork? = WifiNetwork()

    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_check)

        setViews()

        setStatusBarColor(this, R.color.colorItemBlue, true)

        requestLocationPermission()

        // Created here but registered only from onResume to onPause, so it must exist before the
        // first onResume.
        wifiCheckBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent != null && intent.extras != null) {
                    wifiNetwork = intent.getParcelableExtra(AppConstants.IS_WIFI_CHECK_SUCCESSFUL)
                    SharedPrefsManager.setIsWifiSafe(this@WifiCheckActivity, wifiNetwork?.isWifiSafe!!)
                    // The incoming broadcast intent, with its WifiNetwork extra, becomes the
                    // result delivered to whoever started this screen for a result.
                    setResult(Activity.RESULT_OK, intent)
                }

                // Without extras the stored wifiNetwork is drawn again, which is the default
                // instance if no earlier broadcast replaced it.
                setWifiState(wifiNetwork!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Broadcasts sent while the screen is paused are not delivered to this receiver.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(wifiCheckBroadcastReceiver, IntentFilter("message"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiCheckBroadcastReceiver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // A denial swaps the state icon and row for the location placeholder; a grant shows them
        // again and starts the check service.
        if (!areAllPermissionsGranted(grantResults)) {
            stateIcon.visibility = View.INVISIBLE
            placeholder.visibility = View.VISIBLE
            wifiStateItem.visibility = View.INVISIBLE
        } else {
            stateIcon.visibility = View.VISIBLE
            placeholder.visibility = View.INVISIBLE
            wifiStateItem.visibility = View.VISIBLE

            startService(ScreenRoutingUtil.getSafeWifiServiceIntent())
        }
    }

    /**
     * Stops at the first denial. An empty array, from an interrupted request, counts as denied.
     */
    private fun areAllPermissionsGranted(grantResults: IntArray): Boolean {
        // For example, [GRANTED, DENIED] gives false at the second entry, and [GRANTED] gives
        // true.
        var allPermissionsGranted = grantResults.isNotEmpty()
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                allPermissionsGranted = false
                break
            }
        }

        return allPermissionsGranted
    }

    private fun setWifiState(wifiNetwork: WifiNetwork) {
        stateIcon.setImageResource(wifiNetwork.iconResId)

        // A connected network shows its name at the start and the message at the end on a light
        // blue background; otherwise only the message is shown, centered, on a transparent
        // background.
        if (wifiNetwork.isCurrentlyConnected) {
            wifiStateItem.setBackgroundResource(R.drawable.rounded_corner_light_blue)
            wifiStateItem.setCenterText("")
            wifiStateItem.setStartText(wifiNetwork.wifiNetworkName)
            wifiStateItem.setEndText(wifiNetwork.connectionStateMessage)
        } else {
            wifiStateItem.setBackgroundResource(android.R.color.transparent)
            wifiStateItem.setStartText("")
            wifiStateItem.setEndText("")
            wifiStateItem.setCenterText(wifiNetwork.connectionStateMessage)
        }
    }

    private fun requestLocationPermission() {
        // With the single permission in the array, each call either prompts for it or starts the
        // service directly, never both.
        for (permission in permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested at once; request code 101 reaches
                // onRequestPermissionsResult, which handles every result alike.
                requestPermissions(permissions, 101)
            } else {
                startService(ScreenRoutingUtil.getSafeWifiServiceIntent())
            }
        }
    }

    private fun setViews() {
        toolbar =
            findViewById(R.id.wifi_toolbar)
        title = findViewById(R.id.screen_title)
        title.setText(R.string.safe_wifi)
        stateIcon =
            findViewById(R.id.wifi_state_icon)
        placeholder =
            findViewById(R.id.location_off_placeholder)
        wifiStateItem =
            findViewById(R.id.wifi_state)
        wifiCheckParent =
            findViewById(R.id.wifi_parent)
        // Init toolbar
        setSupportActionBar(toolbar)
        // The back action closes the screen with the same slide animations that
        // SubfeaturesActivity uses.
        toolbar.setToolbarActionListener(object :
            ActionClickListener() {
            override fun onStartActionClick() {
                super.onStartActionClick()
                finish()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
            }
        })
    }
}
