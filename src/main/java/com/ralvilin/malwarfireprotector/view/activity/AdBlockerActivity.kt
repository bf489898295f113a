/*
 * Runs the ad-blocker screen, which shows the state of FirewallVpnService and lets the user start
 * or stop it. A tap on the toolbar switch goes to toggleService. That either sends STOP to a
 * service that is not stopped, or, after an optional warning about unreadable host files, gets VPN
 * consent and sends START from onActivityResult. Status reaches the screen from the static
 * FirewallVpnService.vpnStatus on resume and from local broadcasts while resumed, and updateStatus
 * renders both.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.service.adBlocker.FirewallVpnService
import com.ralvilin.malwarfireprotector.service.adBlocker.configuration.Config
import com.ralvilin.malwarfireprotector.service.adBlocker.constants.ServiceConstants
import com.ralvilin.malwarfireprotector.service.adBlocker.constants.enums.ServiceCommand
import com.ralvilin.malwarfireprotector.util.FileHelper
import com.ralvilin.malwarfireprotector.util.KotlinLog
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.util.VpnServiceUtil
import com.ralvilin.malwarfireprotector.util.setStatusBarColor
import com.ralvilin.malwarfireprotector.view.customViews.ActionClickListener
import com.ralvilin.malwarfireprotector.view.customViews.CorneredImageView
import com.ralvilin.malwarfireprotector.view.customViews.RecyclingToolbar
import java.io.IOException

class AdBlockerActivity : AppCompatActivity() {

    companion object {
        const val TAG: String = "AdBlockerActivity"
        /**
         * Set by checkServiceState during onCreate. As a lateinit companion property it is shared
         * by all instances, and reading it before the first onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var config: Config // Current Configuration (settings)
    }

    private lateinit var toolbar: RecyclingToolbar
    private lateinit var statusIcon: CorneredImageView
    private lateinit var statusText: TextView
    private lateinit var toggleButton: Button
    private lateinit var vpnServiceReceiver: BroadcastReceiver
    private var isAdBlockerEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_blocker)
        setStatusBarColor(this, R.color.colorItemPurple, true)

        // Must run before checkServiceState, which writes toggleButton and statusIcon; those
        // lateinit fields would throw if touched earlier.
        bindViews()

        // Check the current state of the service
        checkServiceState()

        // Created here but registered only between onResume and onPause, so status broadcasts are
        // handled only while the screen is in the foreground.
        vpnServiceReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra falls back to R.string.vpn_service_stopped as the status code; a
                // null intent leaves the code null and nothing is updated.
                val vpnStatusCode: Int? =
                    intent?.getIntExtra(ServiceConstants.VPN_INTENT_EXTRA, R.string.vpn_service_stopped)
                vpnStatusCode?.let {
                    updateStatus(it)
                }
            }
        }

        isAdBlockerEnabled = SharedPrefsManager.isAdBlockerEnabled(this)
    }

    override fun onResume() {
        super.onResume()
        // Reads the service's static status first, because broadcasts sent while the activity was
        // paused were not received.
        updateStatus(FirewallVpnService.vpnStatus)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            vpnServiceReceiver, IntentFilter(ServiceConstants.VPN_UPDATE_STATUS_INTENT))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnServiceReceiver)
    }

    /**
     * Reached from the system consent screen, or called directly by startVpnService. requestCode
     * is not checked, and any result other than RESULT_OK does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            val intent = Intent(this, FirewallVpnService::class.java)
            intent.putExtra(ServiceConstants.VPN_INTENT_KEY, ServiceCommand.START.ordinal)
            // Gives the service a PendingIntent that opens this activity. FLAG_CANCEL_CURRENT
            // cancels any matching PendingIntent before this one is created.
            intent.putExtra(ServiceConstants.VPN_NOTIFICATION_INTENT,
                PendingIntent.getActivity(this, 0, Intent(this, AdBlockerActivity::class.java),
                    PendingIntent.FLAG_CANCEL_CURRENT))
            startService(intent)
        }
    }

    /**
     * Label and icon come from the saved preference, not the live status; onResume then overrides
     * them through updateStatus. If loadDefaultSettings returns null, the NullPointerException
     * ends onCreate.
     */
    private fun checkServiceState() {
        val isAdBlockerEnabled = SharedPrefsManager.isAdBlockerEnabled(this)
        if (isAdBlockerEnabled) {
            toggleButton.text = getString(R.string.stop_service)
            statusIcon.setCustomIcon(R.drawable.ic_vpn)
        } else {
            toggleButton.text = getString(R.string.start_service)
            statusIcon.setCustomIcon(R.drawable.ic_no_vpn)
        }
        config = FileHelper.loadDefaultSettings(this)
                 ?: throw NullPointerException()
    }

    private fun bindViews() {
        statusIcon = findViewById(R.id.ad_blocker_status_icon)
        statusText = findViewById(R.id.ad_blocker_info_text)
        toggleButton = findViewById(R.id.toggle_button)
        toolbar = findViewById(R.id.ad_blocker_toolbar)
        setSupportActionBar(toolbar)
        setClickListeners()
    }

    private fun setClickListeners() {
        // The start action closes the screen with a slide-to-right transition, the end action
        // opens FeatureInfoActivity, and the switch passes its state to toggleService.
        toolbar.setToolbarActionListener(object : ActionClickListener() {
            override fun onStartActionClick() {
                super.onStartActionClick()
                finish()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
            }

            override fun onEndActionClick() {
                super.onEndActionClick()
                startActivity(Intent(this@AdBlockerActivity, FeatureInfoActivity::class.java))
            }

            override fun onSwitchClick(isChecked: Boolean) {
                super.onSwitchClick(isChecked)
                toggleService(isChecked)
            }
        })
    }

    private fun toggleService(isChecked: Boolean) {
        // When VpnServiceUtil does not report the status as stopped, the tap sends STOP whatever
        // isChecked says, then returns; only a stopped service goes on to the start path.
        if (!VpnServiceUtil.isServiceStopped(FirewallVpnService.vpnStatus)) {
            KotlinLog.info(TAG, "Attempting to disconnect")
            val stopIntent = Intent(this, FirewallVpnService::class.java)
            stopIntent.putExtra(ServiceConstants.VPN_INTENT_KEY, ServiceCommand.STOP.ordinal)
            startService(stopIntent)
            return
        }
        checkHostFiles(isChecked)
    }

    private fun checkHostFiles(isChecked: Boolean) {
        // Lets display some warnings about missing host files
        if (!areHostsFileExistent()) {
            // Yes starts the VPN despite the missing files; No only dismisses, so the service
            // stays stopped.
            val dialog: AlertDialog.Builder = AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_warning)
                .setTitle(R.string.missing_hosts)
                .setMessage(R.string.hosts_message)
                .setNegativeButton("No") { di, _ -> di.dismiss() }
                .setPositiveButton("Yes") { _, _ -> startVpnService() }
            dialog.show()
            return
        }
        startVpnService()
    }

    private fun startVpnService() {
        // prepare returns null when the app already holds VPN consent, so onActivityResult is
        // called directly with RESULT_OK; otherwise the consent screen's result arrives there.
        val intent = VpnService.prepare(this@AdBlockerActivity)
        if (intent != null) {
            startActivityForResult(intent, ServiceConstants.VPN_REQUEST_CODE)
        } else {
            onActivityResult(ServiceConstants.VPN_REQUEST_CODE, Activity.RESULT_OK, null)
        }
    }

    // Items in state 2 are skipped; every other item's file has to be readable
    private fun areHostsFileExistent(): Boolean {
        // True for an empty list; only an IOException marks a file missing.
        return config.hosts.items.none { item ->
            try {
                if (item.itemState != 2) {
                    // The file is opened only to prove it is readable and is closed at once.
                    // Example: with items in states 2 and 0, an IOException on the state-0 file
                    // makes none return false, and the dialog is shown.
                    FileHelper.openItemFile(this@AdBlockerActivity, item).close()
                }
                false
            } catch (e: IOException) {
                true
            }
        }
    }

    private fun updateStatus(status: Int) {
        // The text always follows VpnServiceUtil's mapping, even for codes that the when below
        // leaves alone.
        statusText.text = getString(VpnServiceUtil.getStringByVpnStatus(status))
        when (status) {
            // Starting, stopping and reconnecting keep the stop label so the user can still stop the
            // service; codes not listed only change the text.
            ServiceConstants.VPN_STATUS_STARTING, ServiceConstants.VPN_STATUS_STOPPING,
            ServiceConstants.VPN_STATUS_RECONNECTING -> {
                statusIcon.setCustomIcon(R.drawable.ic_no_vpn)
                toggleButton.text = getString(R.string.stop_service)
            }
            ServiceConstants.VPN_STATUS_RUNNING -> {
                statusIcon.setCustomIcon(R.drawable.ic_vpn)
                toggleButton.text = getString(R.string.stop_service)
            }
            // A network error while reconnecting is shown the same as stopped, so the button
            // offers start again.
            ServiceConstants.VPN_STATUS_RECONNECTING_NETWORK_ERROR, ServiceConstants.VPN_STATUS_STOPPED -> {
                statusIcon.setCustomIcon(R.drawable.ic_no_vpn)
                toggleButton.text = getString(R.string.start_service)
            }
        }
    }
}
