/*
 * Builds the Intents the app uses to move between screens, start its services, open links, send
 * email and share the app. Explicit intents use the static application context from
 * MainApplication, so they need no caller Context. The premium screen is chosen by the configured
 * product count, and a category screen by the category title, which is also attached as an extra.
 * Callers still have to start each returned Intent.
 */
package com.ralvilin.malwarfireprotector.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.billing.BillingConstants
import com.ralvilin.malwarfireprotector.model.FeatureCategory
import com.ralvilin.malwarfireprotector.service.PasscodeCheck
import com.ralvilin.malwarfireprotector.service.SafeWiFiService
import com.ralvilin.malwarfireprotector.service.SystemAdvisor
import com.ralvilin.malwarfireprotector.view.activity.AdBlockerActivity
import com.ralvilin.malwarfireprotector.view.activity.PremiumMultipleActivity
import com.ralvilin.malwarfireprotector.view.activity.PremiumSingleActivity
import com.ralvilin.malwarfireprotector.view.activity.SubfeaturesActivity
import com.ralvilin.malwarfireprotector.view.activity.WifiCheckActivity

class ScreenRoutingUtil {


    companion object {
        /**
         * Exactly 1 product gives the single-product screen; any other count, 0 included, gives
         * the multiple-product screen.
         */
        fun getPremiumScreenIntent(): Intent =
            if (BillingConstants.PRODUCTS_NUMBER == 1) Intent(MainApplication.getApplicationContext(),
                PremiumSingleActivity::class.java) else
                Intent(MainApplication.getApplicationContext(), PremiumMultipleActivity::class.java)


        /**
         * The title must match exactly: "Security" goes to SubfeaturesActivity, "Safe Wi-Fi" to
         * WifiCheckActivity, and any other title, unknown or differently cased ones included, to
         * AdBlockerActivity.
         */
        fun getCategoriesIntent(category: FeatureCategory): Intent {
            val intent: Intent =
                when(category.categoryTitle){
                    "Security" -> Intent(MainApplication.getApplicationContext(), SubfeaturesActivity::class.java)
                    "Safe Wi-Fi" -> Intent(MainApplication.getApplicationContext(), WifiCheckActivity::class.java)
                    else -> Intent(MainApplication.getApplicationContext(), AdBlockerActivity::class.java)
                }
            // The whole category object goes in as an extra, so the opened screen can read it back
            // under FEATURE_CATEGORY_EXTRA.
            intent.putExtra(AppConstants.FEATURE_CATEGORY_EXTRA, category)
            return intent
        }

        fun getSystemAdvisorIntent(): Intent =
            Intent(MainApplication.getApplicationContext(), SystemAdvisor::class.java)

        fun getPassCodeCheckIntent(): Intent =
            Intent(MainApplication.getApplicationContext(), PasscodeCheck::class.java)

        fun getSafeWifiServiceIntent(): Intent =
            Intent(MainApplication.getApplicationContext(), SafeWiFiService::class.java)

        /**
         * Uri.parse does not validate the string, so a malformed URL still yields an Intent and
         * fails only when an app tries to handle it.
         */
        fun getUrlIntent(url: String): Intent {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            return intent
        }

        fun getEmailIntent(recipient: String): Intent {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:$recipient")
            return intent
        }

        fun getShareAppIntent(context: Context): Intent {
            var shareIntent: Intent
            val appPackageName = context.packageName
            // The store link uses the running package name, e.g. package com.x gives
            // ...details?id=com.x.
            val appLink = "https://play.google.com/store/apps/details?id=$appPackageName"
            val shareMessage = "Check out this awesome app\n$appLink"
            try {
                shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            } catch (e: Exception) {
                // If building the share Intent throws, an empty Intent with no action or extras is
                // returned instead.
                shareIntent = Intent()
            }

            return shareIntent
        }
    }
}
