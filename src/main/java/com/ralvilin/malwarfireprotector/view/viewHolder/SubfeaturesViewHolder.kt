/*
 * Binds a single feature to a list row, driving its status text, text colour and icon from two
 * preference flags for the "System Advisor" and "Passcode Check" titles. The three lookups branch
 * on title and flag independently, and in each the problem state (update available, no passcode)
 * pairs the red colour with its matching icon; the background is always the same rounded drawable.
 */
package com.ralvilin.malwarfireprotector.view.viewHolder

import android.view.View

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.Feature
import com.ralvilin.malwarfireprotector.util.MainApplication
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.customViews.CorneredListItem

class SubfeaturesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var listItem: CorneredListItem = itemView.findViewById(R.id.features_list_item)
    /**
     * Both flags are read from preferences at each bind, so a rebound holder shows the current
     * state.
     */
    private val isUpdateAvailable get() = SharedPrefsManager.isUpdateAvailable(MainApplication.getApplicationContext())
    private val isPasscodeSet get() = SharedPrefsManager.isPasscodeSet(MainApplication.getApplicationContext())

    fun bindItems(feature: Feature) {
        listItem.run {
            setFirstLineText(feature.featureTitle)
            setSecondLineText(getSubfeatureStatus(feature))
            setSecondLineColor(getTextColor(feature))
            setIcon(getStatusIcons(feature.featureTitle))
            background = itemView.resources.getDrawable(R.drawable.custom_rounded_corner, null)
        }
    }

    @DrawableRes
    private fun getStatusIcons(featureName: String): Int {
        when (featureName) {
            "System Advisor" -> {
                // Each access reads the preference again, so one bind reads a flag up to three
                // times.
                return if (isUpdateAvailable)
                    R.drawable.ic_system_red
                else
                    R.drawable.ic_system
            }
            "Passcode Check" -> {
                return if (isPasscodeSet)
                    R.drawable.ic_locked
                else
                    R.drawable.ic_unlock
            }
        }
        return R.drawable.ic_placeholder
    }

    private fun getSubfeatureStatus(feature: Feature): String {
        // Subtitle order differs per title: "System Advisor" uses index 1 when an update is
        // available, "Passcode Check" uses index 0 when a passcode is set; both need two entries.
        return when (feature.featureTitle) {
            "System Advisor" -> if (isUpdateAvailable) feature.featureSubtitle[1] else feature.featureSubtitle[0]
            "Passcode Check" -> if (isPasscodeSet) feature.featureSubtitle[0] else feature.featureSubtitle[1]
            else -> ""
        }
    }

    private fun getTextColor(feature: Feature): Int {
        // Any other title falls back to grey, matching its empty status and placeholder icon.
        return when (feature.featureTitle) {
            "System Advisor" -> if (isUpdateAvailable) R.color.colorInactiveRed else R.color.colorPremiumGray
            "Passcode Check" -> if (isPasscodeSet) R.color.colorPremiumGray else R.color.colorInactiveRed
            else -> R.color.colorPremiumGray
        }
    }
}
