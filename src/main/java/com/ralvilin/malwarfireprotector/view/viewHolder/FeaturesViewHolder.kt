/*
 * Binds a feature category to a list row: the title picks the row's tint and icon, the premium
 * flag picks grey styling with a fixed "Premium" status line, and otherwise the status text comes
 * from the category's subtitles according to a stored on/off setting. Titles are matched against
 * three exact strings, and any other title gets an untinted background, a placeholder icon and an
 * empty status line.
 */
package com.ralvilin.malwarfireprotector.view.viewHolder

import android.annotation.SuppressLint
import android.view.View

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.FeatureCategory
import com.ralvilin.malwarfireprotector.util.MainApplication
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.util.changeTint
import com.ralvilin.malwarfireprotector.view.customViews.CorneredListItem

class FeaturesViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

    var listItem: CorneredListItem = itemView.findViewById(R.id.features_list_item)

    @SuppressLint("UseCompatLoadingForDrawables")
    fun bindItems(featureCategory: FeatureCategory) {

        setItemBackground(featureCategory)

        // Premium categories show a fixed label instead of their on/off state.
        val secondLineText = if (featureCategory.isPremiumFeature)
            "Premium"
        else
            getFeatureStatus(featureCategory)

        val statusColor = if (featureCategory.isPremiumFeature)
            R.color.colorPremiumGray
        else
            R.color.blue

        val firstLineColor = if (featureCategory.isPremiumFeature)
            R.color.colorPremiumGray
        else
            R.color.black

        // Premium categories get the grey set from getFreeStatusIcons and others the coloured set,
        // e.g. non-premium "Security" gets ic_shield and premium "Security" gets ic_shield_grey.
        val statusIcons = if (featureCategory.isPremiumFeature)
            getFreeStatusIcons(featureCategory.categoryTitle)
        else
            getPremiumStatusIcons(featureCategory.categoryTitle)

        // Example: a non-premium "Security" row with security active shows a black title, blue
        // status text from categorySubtitle[1], ic_shield and a beige-tinted background.
        listItem.run {
            setFirstLineColor(firstLineColor)
            setFirstLineText(featureCategory.categoryTitle)
            setSecondLineText(secondLineText)
            setSecondLineColor(statusColor)
            setIcon(statusIcons)
        }
    }

    @DrawableRes
    private fun getPremiumStatusIcons(featureName: String): Int {
        // Exact, case-sensitive match; any unlisted title falls through to the placeholder.
        when (featureName) {
            "Security" -> {
                return R.drawable.ic_shield
            }
            "AdBlocker" -> {
                return R.drawable.ic_websites
            }
            "Safe Wi-Fi" -> {
                return R.drawable.ic_wifi
            }
        }
        return R.drawable.ic_placeholder
    }

    private fun getFeatureStatus(feature: FeatureCategory): String {
        // Index 1 is the active text and index 2 the inactive one; index 0 is not read here, so
        // each of these three categories needs at least three subtitles or the lookup throws.
        return when (feature.categoryTitle) {
            "Security" -> if (SharedPrefsManager.isSecurityActive(
                    MainApplication.getApplicationContext()
                )
            ) feature.categorySubtitle[1] else feature.categorySubtitle[2]
            "Safe Wi-Fi" -> if (SharedPrefsManager.isWifiSafe(MainApplication.getApplicationContext())) feature.categorySubtitle[1] else feature.categorySubtitle[2]
            "AdBlocker" -> if (SharedPrefsManager.isAdBlockActive(MainApplication.getApplicationContext())) feature.categorySubtitle[1] else feature.categorySubtitle[2]
            else -> ""
        }
    }

    private fun setItemBackground(featureCategory: FeatureCategory) {
        // A fresh drawable is loaded on each bind and tinted per title, so a recycled row never
        // keeps the previous row's tint.
        listItem.background = when (featureCategory.categoryTitle) {
            "Security" -> {
                itemView.resources.getDrawable(R.drawable.item_rounded_corner, null).changeTint(R.color.colorItemBeige)
            }
            "AdBlocker" -> {
                itemView.resources.getDrawable(R.drawable.item_rounded_corner, null).changeTint(R.color.colorItemPurple)
            }
            "Safe Wi-Fi" -> {
                itemView.resources.getDrawable(R.drawable.item_rounded_corner, null).changeTint(R.color.colorItemBlue)
            }
            else -> {
                itemView.resources.getDrawable(R.drawable.item_rounded_corner, null)
            }
        }
    }

    @DrawableRes
    private fun getFreeStatusIcons(featureName: String): Int {
        // Grey counterparts of getPremiumStatusIcons, used for premium categories; unlisted titles
        // get the placeholder.
        when (featureName) {
            "Security" -> {
                return R.drawable.ic_shield_grey
            }
            "AdBlocker" -> {
                return R.drawable.ic_websites_white
            }
            "Safe Wi-Fi" -> {
                return R.drawable.ic_wifi_grey
            }
        }
        return R.drawable.ic_placeholder
    }
}
