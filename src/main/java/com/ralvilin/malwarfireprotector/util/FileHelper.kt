/*
 * Reads the ad blocker's inputs from the app's assets. The settings are parsed into a Config with
 * Gson, and each hosts list is opened at the asset path its item holds.
 */
package com.ralvilin.malwarfireprotector.util

import android.content.Context
import com.google.gson.Gson
import com.ralvilin.malwarfireprotector.service.adBlocker.configuration.Config
import java.io.IOException
import java.io.InputStreamReader

class FileHelper {
    companion object {
        /** The settings shipped with the app, or null when they can't be read. */
        fun loadDefaultSettings(context: Context): Config? =
            try {
                // use closes the reader. A missing or unreadable asset gives null, and
                // FirewallVpnService then falls back to an empty Config.
                context.assets.open("settings.json").bufferedReader().use {
                    Gson().fromJson(it, Config::class.java)
                }
            } catch (e: IOException) {
                null
            }

        /** A reader of the item's hosts file; throws IOException when the file is missing. */
        fun openItemFile(context: Context, item: Config.Item): InputStreamReader =
            InputStreamReader(context.assets.open(item.location))
    }
}
