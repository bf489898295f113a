/*
 * Collects intent extra keys, request codes and shared preference names used across the app, plus
 * four links read from Firebase Remote Config.
 */
package com.ralvilin.malwarfireprotector.util

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

class AppConstants {
    companion object {
        const val IS_UPDATE_AVAILABLE = "IS_UPDATE_AVAILABLE"
        /** The extra of PasscodeCheck's answer; its key is "IS_SECURED", not the constant name. */
        const val IS_PASSCODE_SET = "IS_SECURED"

        const val FROM_MAIN_ACTIVITY_KEY = "FROM_MAIN"

        /**
         * Request codes 200, 201, 202, 203 and 400 are all distinct, so a result handler can tell
         * the callers apart.
         */
        const val FROM_MAIN_SERVICE_REQUEST_CODE = 202
        const val SUBFEATURE_SERVICE_REQUEST_CODE = 203
        const val FROM_MAIN_PREMIUM_REQUEST_CODE = 201

        const val FROM_SETTINGS_REQUEST_CODE = 200
        const val FEATURE_CATEGORY_EXTRA = "FEATURE_CATEGORY_EXTRA"

        const val SETTINGS_ACTIVITY_REQUEST_CODE = 400
        const val PREMIUM_FOR_RESULT_KEY = "PREMIUM_FOR_RESULT"

        /**
         * The first name is a preferences file; the second is a key inside it.
         */
        const val FIRST_TIME_USER_SHARED_PREFS_FILE = "FIRST_TIME_USER_FILE"
        const val IS_FIRST_TIME_USER = "FIRST_TIME_USER"

        /**
         * The stored key is IS_CHECKED, not the constant's name.
         */
        const val IS_WIFI_CHECK_SUCCESSFUL = "IS_CHECKED"

        // Links are read from Firebase Remote Config
        val ABOUT_US_LINK: String =
            Firebase.remoteConfig.getString("linkAboutUs")

        /**
         * Each link is read once, when the companion object is first used, so values fetched from
         * Remote Config after that are not seen.
         */
        val TERMS_OF_USE_LINK: String =
            Firebase.remoteConfig.getString("linkTermsOfUse")

        val PRIVACY_POLICY_LINK: String =
            Firebase.remoteConfig.getString("linkPrivacyPolicy")

        val CONTACT_US_LINK: String =
            Firebase.remoteConfig.getString("linkContactUsEmail")
    }
}
