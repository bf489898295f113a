/*
 * Shows the details screen for one sub-feature passed in the launching intent, and keeps its
 * active or inactive look in step with a status broadcast. onCreate binds the views, loads the
 * tutorial text and starts the matching service while building a receiver for it. onResume and
 * onPause then register and unregister that receiver with LocalBroadcastManager. Each status
 * received rewrites the feature's active flag, redraws the item and becomes the activity result.
 * Only the titles "System Advisor" and "Passcode Check" get a service and a receiver.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.Feature
import com.ralvilin.malwarfireprotector.service.UpdateStatus
import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.FeatureStateUtil
import com.ralvilin.malwarfireprotector.util.ResourceUtil
import com.ralvilin.malwarfireprotector.util.ScreenRoutingUtil
import com.ralvilin.malwarfireprotector.util.setStatusBarColor
import com.ralvilin.malwarfireprotector.view.customViews.ActionClickListener
import com.ralvilin.malwarfireprotector.view.customViews.CorneredHorizontalItem
import com.ralvilin.malwarfireprotector.view.customViews.RecyclingToolbar

class FeatureDetailsActivity : CategoriesBaseActivity() {

    private lateinit var featureItem: CorneredHorizontalItem
    private lateinit var toolbar: RecyclingToolbar
    private lateinit var featureTitle: TextView
    private lateinit var featureDescription: TextView
    private lateinit var featureTutorial: TextView
    /**
     * Replaced in onCreate by the "subfeature_extra" parcelable, and the code after that reads it
     * with !!, so the launching intent must carry that extra with a title.
     */
    private var feature: Feature? = Feature()
    /**
     * Only the receiver matching the feature title is ever assigned; the when blocks in onResume
     * and onPause switch on the same titles, so the unassigned lateinit field is never read.
     */
    private lateinit var systemUpdatesReceiver: BroadcastReceiver
    private lateinit var passcodeReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feature_details)
        setStatusBarColor(this, R.color.white, true)

        feature = intent.getParcelableExtra("subfeature_extra")
        setViews()
        setResources()
        // Runs after setViews because the receivers call setFeatureState, which writes to the
        // bound views.
        setServiceReceiver(feature?.featureTitle!!)
    }

    override fun onResume() {
        super.onResume()

        // Registering here and unregistering in onPause means status broadcasts are handled only
        // while the screen is in the foreground; the "response" and "message" actions are the
        // filters for the two receivers.
        when (feature?.featureTitle) {
            "System Advisor" ->
                LocalBroadcastManager.getInstance(this).registerReceiver(systemUpdatesReceiver, IntentFilter("response"))

            "Passcode Check" ->
                LocalBroadcastManager.getInstance(this).registerReceiver(passcodeReceiver, IntentFilter("message"))

        }
    }

    override fun onPause() {
        super.onPause()

        when (feature?.featureTitle) {
            "System Advisor" ->
                LocalBroadcastManager.getInstance(this).unregisterReceiver(systemUpdatesReceiver)

            "Passcode Check" ->
                LocalBroadcastManager.getInstance(this).unregisterReceiver(passcodeReceiver)
        }
    }

    /**
     * Index 0 of featureDetails, featureDescription and featureSubtitle holds the active texts and
     * index 1 the inactive ones, so each list needs two entries. For example, a passcode broadcast
     * with IS_PASSCODE_SET true picks index 0, hides the tutorial and colours the second line
     * blue, while false picks index 1, shows the tutorial and colours it red.
     */
    private fun setFeatureState(isFeatureActive: Boolean) {
        // Called before iconResId is read, so the icon set below reflects any change this call
        // makes to the feature.
        FeatureStateUtil.setSubfeatureState(feature!!)
        featureItem.setIcon(feature!!.iconResId)

        if (isFeatureActive) {
            featureTutorial.visibility = View.INVISIBLE
            featureDescription.text = feature!!.featureDetails[0]
            feature?.featureDescription?.get(0)?.let { featureItem.setSecondLineText(it) }
            feature?.featureSubtitle?.get(0)?.let { featureItem.setFirstLineText(it) }
            featureItem.setSecondLineColor(R.color.blue)

        } else {
            featureTutorial.visibility = View.VISIBLE
            featureDescription.text = feature!!.featureDetails[1]
            feature?.featureDescription?.get(1)?.let { featureItem.setSecondLineText(it) }
            feature?.featureSubtitle?.get(1)?.let { featureItem.setFirstLineText(it) }
            featureItem.setSecondLineColor(R.color.colorInactiveRed)
        }
    }

    /**
     * Starts the service for the given title and builds the receiver that onResume will register;
     * any other title starts nothing and leaves both receivers unassigned.
     */
    private fun setServiceReceiver(featureTitle: String) {
        when (featureTitle) {
            "System Advisor" -> {
                startService(ScreenRoutingUtil.getSystemAdvisorIntent())
                systemUpdatesReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        // Broadcasts without extras are ignored, so the current state and result
                        // stay as they were.
                        if (intent != null && intent.extras != null) {

                            // The feature counts as active when the system is up to date
                            val noUpdateAvailable = intent.getSerializableExtra(AppConstants.IS_UPDATE_AVAILABLE) == UpdateStatus.UPDATE_UNAVAILABLE
                            feature?.isFeatureActive = noUpdateAvailable
                            setFeatureState(feature?.isFeatureActive!!)
                            // RESULT_OK hands this broadcast intent back to the caller when the
                            // screen closes.
                            setResult(RESULT_OK, intent)
                        }
                    }
                }
            }

            "Passcode Check" -> {
                startService(ScreenRoutingUtil.getPassCodeCheckIntent())
                passcodeReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent != null && intent.extras != null) {

                            // A broadcast that lacks IS_PASSCODE_SET falls back to false and shows
                            // the inactive state.
                            feature?.isFeatureActive = intent.getBooleanExtra(AppConstants.IS_PASSCODE_SET, false)
                            setFeatureState(feature?.isFeatureActive!!)
                            setResult(RESULT_OK, intent)
                        }
                    }
                }
            }
        }
    }

    private fun setViews() {
        featureItem = findViewById(R.id.features_list_item)
        featureTitle = findViewById(R.id.feature_title)
        featureDescription = findViewById(R.id.feature_description)
        featureTutorial = findViewById(R.id.feature_tutorial_text)
        toolbar = findViewById(R.id.feature_details_toolbar)

        setSupportActionBar(toolbar)
        featureTitle.text = feature?.featureTitle

        // The start action closes the screen and plays a left-to-right slide instead of the
        // default exit animation.
        toolbar.setToolbarActionListener(object : ActionClickListener() {
            override fun onStartActionClick() {
                super.onStartActionClick()
                finish()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
            }
        })
    }

    /**
     * Fills the tutorial view from the raw resource for the title; any other title leaves the view
     * as laid out.
     */
    private fun setResources() {
        when (feature?.featureTitle) {
            "System Advisor" ->
                ResourceUtil.setBoldText(this, featureTutorial, R.raw.system_advisor)

            "Passcode Check" ->
                ResourceUtil.setBoldText(this, featureTutorial, R.raw.passcode_check)
        }
    }
}
