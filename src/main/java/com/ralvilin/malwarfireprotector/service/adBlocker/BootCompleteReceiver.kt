/*
 * Runs the VPN connection check for boot on every broadcast it receives, without looking at the
 * intent's action.
 */
package com.ralvilin.malwarfireprotector.service.adBlocker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ralvilin.malwarfireprotector.util.VpnServiceUtil

class BootCompleteReceiver : BroadcastReceiver() {
	
	override fun onReceive(context: Context?, intent: Intent?) {
		// The context is force-unwrapped, so a null context throws a NullPointerException before
		// the check runs.
		VpnServiceUtil.checkVpnConnectionOnBoot(context!!)
	}
	
}
