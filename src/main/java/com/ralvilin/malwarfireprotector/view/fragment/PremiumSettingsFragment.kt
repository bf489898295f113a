/*
 * Shows the premium settings screen, where four switches mirror on/off flags kept by
 * SharedPrefsManager and five plain entries open share, web page or email intents. The fragment is
 * its own listener for every entry: clicks go through onPreferenceClick and switch changes through
 * onPreferenceChange. On creation the switches are loaded from the stored flags, and every toggle
 * writes its flag straight back. A combined security flag, true only when both the advisor and
 * passcode switches are on, is recomputed when the switches load and again on detach, but not on
 * each toggle. On attach the fragment instance is published on RxEventBus.
 */
package com.ralvilin.malwarfireprotector.view.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.util.KotlinLog
import com.ralvilin.malwarfireprotector.util.ScreenRoutingUtil
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.listeners.RxEventBus

class PremiumSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener,
    Preference.OnPreferenceChangeListener {

    /**
     * The four switch fields are assigned only in bindPreferences, so reading them before
     * onCreatePreferences has run throws.
     */
    private lateinit var systemAdvisorSwitchPreference: SwitchPreference
    private lateinit var passcodeCheckSwitchPreference: SwitchPreference
    private lateinit var adBlockerSwitchPreference: SwitchPreference
    private lateinit var safeWifiSwitchPreference: SwitchPreference

    /**
     * These entries open another screen or app when clicked and store no value of their own.
     */
    private lateinit var sharePreference: Preference
    private lateinit var aboutPreference: Preference
    private lateinit var contactPreference: Preference
    private lateinit var termsOfUsePreference: Preference
    private lateinit var privacyPolicyPreference: Preference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The XML must be inflated before bindPreferences, since findPreference finds nothing
        // before then and the non-null assertions would throw. Every key looked up there must
        // exist in this resource.
        setPreferencesFromResource(R.xml.premium_version_preferences, rootKey)
        // The binding must run before the next two calls, since both read the lateinit fields it
        // assigns.
        bindPreferences()
        setActionListeners()
        // Switches are loaded after the listeners are attached, but setting isChecked directly
        // does not go through onPreferenceChange, so loading them writes no flags back.
        setSwitches()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        KotlinLog.info(message = "OnAttach: Fragment attached")
        // Hands this exact instance to RxEventBus subscribers on every attach, including a second
        // attach of the same fragment.
        RxEventBus.publish(this@PremiumSettingsFragment)
    }



    override fun onDetach() {
        super.onDetach()
        KotlinLog.info(message = "OnDetach: Fragment detached")
        // Only logs the two stored flags that feed the combined security flag.
        KotlinLog.result(message =
            """
            Advisor :${SharedPrefsManager.isAdvisorActive(requireContext())},
            Passcode :${SharedPrefsManager.isPasscodeActive(requireContext())}
        """
        )

        // Uses the switches' current state, not the stored flags. For example, advisor on and
        // passcode off gives false. This catches toggles made since the last recompute.
        SharedPrefsManager.setIsSecurityActive(
            requireContext(),
            systemAdvisorSwitchPreference.isChecked && passcodeCheckSwitchPreference.isChecked
        )
    }

    /**
     * Reads each stored flag into its switch, then derives the combined security flag from the two
     * switches it depends on.
     */
    private fun setSwitches() {
        systemAdvisorSwitchPreference.isChecked =
            SharedPrefsManager.isAdvisorActive(requireContext())

        passcodeCheckSwitchPreference.isChecked =
            SharedPrefsManager.isPasscodeActive(requireContext())
        adBlockerSwitchPreference.isChecked = SharedPrefsManager.isAdBlockActive(requireContext())
        safeWifiSwitchPreference.isChecked = SharedPrefsManager.isSafeWifiActive(requireContext())
        SharedPrefsManager.setIsSecurityActive(
            requireContext(),
            systemAdvisorSwitchPreference.isChecked && passcodeCheckSwitchPreference.isChecked
        )
    }

    /**
     * Each key must resolve to a preference of the field's type, or binding throws.
     */
    private fun bindPreferences() {
        systemAdvisorSwitchPreference =
            findPreference(getString(R.string.key_sys_advisor))!!
        passcodeCheckSwitchPreference =
            findPreference(getString(R.string.key_passcode_check))!!
        adBlockerSwitchPreference =
            findPreference(getString(R.string.key_ad_blocker))!!
        safeWifiSwitchPreference =
            findPreference(getString(R.string.key_safe_wifi))!!

        sharePreference = findPreference(getString(R.string.key_share_with))!!
        aboutPreference = findPreference(getString(R.string.key_about_us))!!
        contactPreference = findPreference(getString(R.string.key_contact_us))!!
        termsOfUsePreference = findPreference(getString(R.string.key_terms_of_use))!!
        privacyPolicyPreference =
            findPreference(getString(R.string.key_privacy_policy))!!
    }

    private fun setActionListeners() {
        sharePreference.onPreferenceClickListener = this
        aboutPreference.onPreferenceClickListener = this
        contactPreference.onPreferenceClickListener = this
        termsOfUsePreference.onPreferenceClickListener = this
        privacyPolicyPreference.onPreferenceClickListener = this

        systemAdvisorSwitchPreference.onPreferenceChangeListener = this
        passcodeCheckSwitchPreference.onPreferenceChangeListener = this
        adBlockerSwitchPreference.onPreferenceChangeListener = this
        safeWifiSwitchPreference.onPreferenceChangeListener = this
    }

    /**
     * Each branch is matched by equality against a bound field. A preference that is none of the
     * five starts nothing and still returns false.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (preference) {
            sharePreference -> {
                /**
                 * Share with friends
                 * */
                val shareIntent: Intent =
                    ScreenRoutingUtil.getShareAppIntent(requireContext()).let {
                        // Wraps the share intent in a chooser titled "Share With".
                        Intent.createChooser(
                            it,
                            "Share With"
                        )
                    }
                startActivity(shareIntent)
            }

            aboutPreference -> {
                /**
                 * Goto About Us
                 * */
                val urlIntent: Intent = getString(R.string.link_about_us).let {
                    // The URL comes from a string resource, so the About Us, Terms of Use and
                    // Privacy Policy entries differ only in the resource they read.
                    ScreenRoutingUtil.getUrlIntent(it)
                }
                startActivity(urlIntent)
            }

            contactPreference -> {
                /**
                 * Goto Contact Us
                 * */
                val emailIntent: Intent = getString(R.string.email_contact).let {
                    // The address from the string resource is turned into an email intent by
                    // ScreenRoutingUtil.
                    ScreenRoutingUtil.getEmailIntent(it)
                }
                startActivity(emailIntent)
            }

            termsOfUsePreference -> {
                /**
                 * Goto Terms of Use
                 * */
                val urlIntent: Intent = getString(R.string.link_terms).let {
                    ScreenRoutingUtil.getUrlIntent(it)
                }
                startActivity(urlIntent)
            }

            privacyPolicyPreference -> {
                /**
                 * Goto Privacy Policy
                 * */
                val urlIntent: Intent = getString(R.string.link_privacy_policy).let {
                    ScreenRoutingUtil.getUrlIntent(it)
                }
                startActivity(urlIntent)
            }
        }

        // Clicks are reported as unhandled, so the framework continues its own handling of the
        // preference.
        return false
    }

    /**
     * newValue is never read. Each branch works out the new state by inverting the switch's
     * current isChecked.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when (preference) {
            systemAdvisorSwitchPreference -> {
                // The switch is flipped here and the flipped value is stored. For example, an
                // unchecked switch becomes checked and setIsAdvisorActive(true) is written.
                systemAdvisorSwitchPreference.isChecked = !systemAdvisorSwitchPreference.isChecked
                SharedPrefsManager.setIsAdvisorActive(
                    requireContext(),
                    systemAdvisorSwitchPreference.isChecked
                )
            }

            passcodeCheckSwitchPreference -> {
                // The combined security flag is not updated here, so a passcode change reaches it
                // only at onDetach or the next setSwitches.
                passcodeCheckSwitchPreference.isChecked = !passcodeCheckSwitchPreference.isChecked
                SharedPrefsManager.setIsPasscodeActive(
                    requireContext(),
                    passcodeCheckSwitchPreference.isChecked
                )
            }

            adBlockerSwitchPreference -> {
                // The ad-blocker flag takes no part in the combined security flag, so toggling it
                // stores only its own value.
                adBlockerSwitchPreference.isChecked = !adBlockerSwitchPreference.isChecked
                SharedPrefsManager.setIsAdBlockActive(
                    requireContext(), adBlockerSwitchPreference.isChecked
                )
            }

            safeWifiSwitchPreference -> {
                // The safe-Wi-Fi flag is likewise stored on its own and is not combined with any
                // other switch.
                safeWifiSwitchPreference.isChecked = !safeWifiSwitchPreference.isChecked
                SharedPrefsManager.setIsSafeWifiActive(
                    requireContext(),
                    safeWifiSwitchPreference.isChecked
                )
            }
        }

        // Every switch change is accepted.
        return true
    }

}
