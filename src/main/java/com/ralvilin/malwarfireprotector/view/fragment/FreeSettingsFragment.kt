/*
 * Shows the free-version settings screen, keeps its two security switches in step with
 * SharedPrefsManager, and routes every other entry to an activity or external intent. The XML must
 * be inflated first, then the preferences bound, then the switches set from stored values, and
 * only then are the listeners attached. Each switch change writes the flipped stored value and
 * updates a local copy of it. The combined security flag is written when the switches are set and
 * again on detach, and it is true only when both switches are on.
 */
package com.ralvilin.malwarfireprotector.view.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.KotlinLog
import com.ralvilin.malwarfireprotector.util.ScreenRoutingUtil
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.listeners.RxEventBus

class FreeSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    /**
     * Local copies of the stored advisor and passcode flags, read in bindPreferences and flipped
     * on each change, so the stored values do not need to be read again per toggle.
     */
    private var isAdvisorActive = false
    private var isPasscodeCheckActive = false
    private lateinit var accountTypePreference: Preference
    private lateinit var systemAdvisorSwitchPreference: SwitchPreference
    private lateinit var passcodeCheckSwitchPreference: SwitchPreference
    private lateinit var sharePreference: Preference
    private lateinit var aboutPreference: Preference
    private lateinit var contactPreference: Preference
    private lateinit var termsOfUsePreference: Preference
    private lateinit var privacyPolicyPreference: Preference

    /**
     * The order matters: setSwitches and setActionListeners use the lateinit fields, which
     * bindPreferences assigns only after the XML is inflated.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.free_version_preferences, rootKey)
        bindPreferences()
        setSwitches()
        setActionListeners()
    }

    /**
     * Status: Called when fragment is added to an activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        KotlinLog.info(message = "OnAttach: Fragment attached")
        // Publishes this fragment instance on the event bus each time it is attached.
        RxEventBus.publish(this)
    }

    /**
     * Status: Called after [ onDestroy() ].
     */
    override fun onDetach() {
        super.onDetach()
        KotlinLog.info(message = "OnDetach: Fragment detached")
        KotlinLog.result(message =
                "\n" +
                        "            Advisor :${SharedPrefsManager.isAdvisorActive(requireContext())},\n" +
                        "            Passcode :${SharedPrefsManager.isPasscodeActive(requireContext())}" +
                        "\n        "
        )
        // Recomputes the combined security flag from the switches' final checked states, so it is
        // true only if both are on when the screen goes away.
        SharedPrefsManager.setIsSecurityActive(requireContext(),
                systemAdvisorSwitchPreference.isChecked && passcodeCheckSwitchPreference.isChecked
        )
    }

    /**
     * Set Preference switches according to
     * [SharedPrefsManager] values.
     */
    private fun setSwitches() {
        systemAdvisorSwitchPreference.isChecked = SharedPrefsManager.isAdvisorActive(requireContext())
        passcodeCheckSwitchPreference.isChecked = SharedPrefsManager.isPasscodeActive(requireContext())
        // Writes the combined flag as soon as the screen is built, even if the user changes
        // nothing, for example advisor on and passcode off stores false.
        SharedPrefsManager.setIsSecurityActive(
                requireContext(),
                (systemAdvisorSwitchPreference.isChecked && passcodeCheckSwitchPreference.isChecked)
        )
    }

    /**
     * Bind preferences with keys and set the state
     * those are stored in SharedPreference Manager.
     */
    private fun bindPreferences() {

        // Each lookup uses !!, so a key missing from the XML throws as soon as the screen is
        // created.
        accountTypePreference = findPreference(getString(R.string.key_account_type))!!

        systemAdvisorSwitchPreference = findPreference(getString(R.string.key_sys_advisor))!!

        passcodeCheckSwitchPreference = findPreference(getString(R.string.key_passcode_check))!!

        sharePreference = findPreference(getString(R.string.key_share_with))!!

        aboutPreference = findPreference(getString(R.string.key_about_us))!!

        contactPreference = findPreference(getString(R.string.key_contact_us))!!

        termsOfUsePreference = findPreference(getString(R.string.key_terms_of_use))!!

        privacyPolicyPreference = findPreference(getString(R.string.key_privacy_policy))!!

        // keep initial state before user interactions.
        isAdvisorActive = SharedPrefsManager.isAdvisorActive(requireContext())
        isPasscodeCheckActive = SharedPrefsManager.isPasscodeActive(requireContext())

    }

    /**
     * Set click and change listeners for the preferences.
     */
    private fun setActionListeners() {
        accountTypePreference.onPreferenceClickListener = this

        sharePreference.onPreferenceClickListener = this

        aboutPreference.onPreferenceClickListener = this

        contactPreference.onPreferenceClickListener = this

        termsOfUsePreference.onPreferenceClickListener = this

        privacyPolicyPreference.onPreferenceClickListener = this

        // The switches also get the click listener, but onPreferenceClick matches none of their
        // branches, so for them it only returns true.
        systemAdvisorSwitchPreference.onPreferenceClickListener = this

        passcodeCheckSwitchPreference.onPreferenceClickListener = this

        systemAdvisorSwitchPreference.onPreferenceChangeListener = this

        passcodeCheckSwitchPreference.onPreferenceChangeListener = this
    }

    /**
     * On Preference click listener for all the
     * preferences mentioned below.
     */
    override fun onPreferenceClick(preference: Preference?): Boolean {
        // Matching is by instance equality against the bound fields, and any preference not listed
        // falls through without action.
        when (preference) {

            accountTypePreference -> {
                // Started through the host activity, so the result arrives at the activity with
                // FROM_SETTINGS_REQUEST_CODE and not at this fragment; if the fragment is
                // detached, activity is null and nothing starts.
                ScreenRoutingUtil.getPremiumScreenIntent().apply {
                    putExtra(AppConstants.PREMIUM_FOR_RESULT_KEY, true)
                }.also { intent -> activity?.startActivityForResult(intent, AppConstants.FROM_SETTINGS_REQUEST_CODE) }
            }

            sharePreference -> {
                startActivity(
                        Intent.createChooser(
                                ScreenRoutingUtil.getShareAppIntent(requireContext()),
                                "Share With"
                        )
                )
            }

            aboutPreference -> {
                val url = getString(R.string.link_about_us)
                startActivity(ScreenRoutingUtil.getUrlIntent(url))
            }

            contactPreference -> {
                val emailID = getString(R.string.email_contact)
                startActivity(ScreenRoutingUtil.getEmailIntent(emailID))
            }

            termsOfUsePreference -> {
                val url = getString(R.string.link_terms)
                startActivity(ScreenRoutingUtil.getUrlIntent(url))
            }

            privacyPolicyPreference -> {
                val url = getString(R.string.link_privacy_policy)
                startActivity(ScreenRoutingUtil.getUrlIntent(url))
            }
        }
        // Returning true reports the click as handled for every preference, matched or not.
        return true
    }

    /**
     * State changes for switches only those are mentioned
     * below this will depend on the [SharedPrefsManager].
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when (preference) {

            systemAdvisorSwitchPreference -> {
                // The new value from the caller is ignored and the state is toggled from the local
                // copy. Example: the copy is false, so the switch is set back to false, true is
                // stored, and the copy becomes true.
                systemAdvisorSwitchPreference.isChecked = isAdvisorActive
                SharedPrefsManager.setIsAdvisorActive(requireContext(), !isAdvisorActive)
                isAdvisorActive = !isAdvisorActive
            }

            passcodeCheckSwitchPreference -> {
                // Same toggle scheme as the advisor switch: the switch is reset to the old value,
                // the inverse is stored, and the local copy is flipped.
                passcodeCheckSwitchPreference.isChecked = isPasscodeCheckActive
                SharedPrefsManager.setIsPasscodeActive(requireContext(), !isPasscodeCheckActive)
                isPasscodeCheckActive = !isPasscodeCheckActive
            }
        }

        // Returning true lets the switch accept the new value, which replaces the old value set
        // just above.
        return true
    }

}
