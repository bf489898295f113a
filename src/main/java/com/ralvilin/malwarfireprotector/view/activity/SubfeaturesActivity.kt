/*
 * Lists the features of one category, taken from a parcelable intent extra, in a two-column grid.
 * Tapping an item checks a saved active flag looked up by the feature title. An inactive feature
 * gets a dialog from AlertUtil, and an active one opens FeatureDetailsActivity for a result. A
 * RESULT_OK return with extras and the matching request code passes the list to
 * FeatureStateUtil.updateSubfeatures and then to the adapter's updateList. onCreate must fill
 * subfeatureList before setViews runs, because setAdapter hands that list to the adapter.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.Feature
import com.ralvilin.malwarfireprotector.model.FeatureCategory
import com.ralvilin.malwarfireprotector.util.AlertUtil
import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.FeatureStateUtil
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.util.setStatusBarColor
import com.ralvilin.malwarfireprotector.view.adapter.SubfeaturesAdapter
import com.ralvilin.malwarfireprotector.view.customViews.ActionClickListener
import com.ralvilin.malwarfireprotector.view.customViews.RecyclingToolbar

class SubfeaturesActivity : CategoriesBaseActivity() {

    private lateinit var toolbar: RecyclingToolbar
    private lateinit var subfeaturesRecyclerView: RecyclerView
    private lateinit var subfeaturesAdapter: SubfeaturesAdapter
    /**
     * Starts as a default instance but is replaced in onCreate by the intent extra, which is null
     * when the extra is absent.
     */
    private var featureCategory: FeatureCategory? = FeatureCategory()
    /**
     * Set once in onCreate and then used by both the adapter setup and the result refresh; reading
     * it before onCreate assigns it throws.
     */
    private lateinit var subfeatureList: List<Feature>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subfeatures)

        setStatusBarColor(this, R.color.colorItemBeige, true)

        featureCategory = intent.getParcelableExtra(AppConstants.FEATURE_CATEGORY_EXTRA)
        // The repeated checks and !! are needed because featureCategory is a mutable property, so
        // Kotlin does not smart-cast it after the null test.
        subfeatureList = if (featureCategory != null && featureCategory!!.featureList.isNotEmpty()) {
            featureCategory!!.featureList
        } else {
            // No category or empty category: show an empty list
            ArrayList()
        }

        setViews()
    }

    /**
     * Feature details are opened with SUBFEATURE_SERVICE_REQUEST_CODE, so only a successful return
     * from that screen refreshes the states of the list the adapter holds.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Returning from the feature details screen with result data
        if (requestCode == AppConstants.SUBFEATURE_SERVICE_REQUEST_CODE
            && resultCode == Activity.RESULT_OK && data?.extras != null
        ) {

            // Refresh the subfeature states
            FeatureStateUtil.updateSubfeatures(this, subfeatureList)

            // Update adapter with updated features
            subfeaturesAdapter.updateList(subfeatureList)
        }
    }

    private fun setViews() {
        toolbar =
            findViewById(R.id.subfeatures_toolbar)
        setSupportActionBar(toolbar)
        setToolbarActionListener()

        // Set adapter
        setAdapter()

        // Set recycler view
        subfeaturesRecyclerView =
            findViewById(R.id.subfeatures_recycler_view)
        // Span count 2 lays the items out two per row.
        val layoutManager = GridLayoutManager(this, 2)

        subfeaturesRecyclerView.apply {
            this.layoutManager = layoutManager
            itemAnimator = DefaultItemAnimator()
            adapter = subfeaturesAdapter
            this.setHasFixedSize(true)
        }
    }

    private fun setAdapter() {
        // The adapter gets the same list object that onActivityResult later refreshes and passes
        // to updateList.
        subfeaturesAdapter = SubfeaturesAdapter(this, subfeatureList)
        // On feature item click, show the activation dialog or open the feature details
        subfeaturesAdapter.actionClickListener = object :
            ActionClickListener() {
            override fun onFeatureClick(feature: Feature) {
                super.onFeatureClick(feature)
                showActivationDialog(feature)
            }
        }
    }

    private fun showActivationDialog(feature: Feature) {
        // The flag is looked up by featureTitle alone, so features that share a title also share
        // one active state.
        if (!SharedPrefsManager.getIsActiveByTitle(this, feature.featureTitle)) {
            AlertUtil.showDialog(this, feature.featureTitle)
        } else {
            val intent = Intent(this, FeatureDetailsActivity::class.java)
            intent.putExtra("subfeature_extra", feature)
            // This request code must match the one onActivityResult checks, or the list is not
            // refreshed on return.
            startActivityForResult(intent, AppConstants.SUBFEATURE_SERVICE_REQUEST_CODE)
        }
    }

    private fun setToolbarActionListener() {
        toolbar.setToolbarActionListener(object :
            ActionClickListener() {
            override fun onStartActionClick() {
                super.onStartActionClick()
                // The transition override comes after finish so the enter_from_left and
                // exit_to_right animations apply to this closing screen.
                finish()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
            }
        })
    }
}
