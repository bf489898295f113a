/*
 * Syncs feature and category models with settings stored in SharedPrefsManager, matching entries
 * by their exact English titles. updateCategories and updateSubfeatures change the passed objects
 * in place and return nothing. setSubfeatureState picks an icon from isFeatureActive, so it shows
 * the stored state only when run after updateSubfeatures.
 */
package com.ralvilin.malwarfireprotector.util

import android.content.Context
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.Feature
import com.ralvilin.malwarfireprotector.model.FeatureCategory

class FeatureStateUtil {
    companion object {

        fun updateCategories(context: Context, oldList: List<FeatureCategory?>) {

            val isPremium = SharedPrefsManager.isPremium(context)
            oldList.forEach {
                // Null entries are skipped; a null title or a title not listed below leaves the
                // category unchanged.
                if (it == null) return@forEach

                it.categoryTitle?.let { categoryTitle ->
                    when (categoryTitle) {
                        "Security" -> {
                            // Security never has its isPremiumFeature changed.
                            it.isActive = SharedPrefsManager.isSecurityActive(context)
                        }
                        "Safe Wi-Fi" -> {
                            it.isActive = SharedPrefsManager.isSafeWifiActive(context)
                            // A premium user sees this as non-premium: isPremium true sets
                            // isPremiumFeature false.
                            it.isPremiumFeature = !isPremium
                        }
                        "AdBlocker" -> {
                            it.isActive = SharedPrefsManager.isAdBlockActive(context)
                            it.isPremiumFeature = !isPremium
                        }
                    }
                }
            }
        }

        fun updateSubfeatures(context: Context, list: List<Feature>) {
            // Both flags are read once, before the loop, and reused for every item.
            val isSecured = SharedPrefsManager.isPasscodeSet(context)
            val isUpdateAvailable = SharedPrefsManager.isUpdateAvailable(context)

            list.forEach {
                when (it.featureTitle) {
                    "Passcode Check" -> {
                        it.isFeatureActive = isSecured
                    }
                    "System Advisor" -> {
                        // The advisor counts as active only while no update is pending, so
                        // isUpdateAvailable true gives false.
                        it.isFeatureActive = !isUpdateAvailable
                    }
                }
            }
        }

        fun setSubfeatureState(feature: Feature) {
            // Titles not listed keep their current icon.
            when (feature.featureTitle) {

                "System Advisor" -> {
                    feature.iconResId =
                        if (feature.isFeatureActive) R.drawable.ic_system else R.drawable.ic_system_red
                }
                "Passcode Check" -> {
                    feature.iconResId =
                        if (feature.isFeatureActive) R.drawable.ic_locked else R.drawable.ic_unlock
                }
            }
        }
    }
}
