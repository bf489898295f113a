/*
 * Shows the app's feature categories in a horizontal list and sends each tap to the premium
 * screen, an activation dialog or the category's own screen. onCreate reads the stored premium
 * flag, builds the view model and the adapter, subscribes to the categories LiveData and only then
 * requests a fetch. Each emission replaces categoryList and refreshes the adapter. onResume passes
 * that same list through FeatureStateUtil before redrawing it. Results from the settings and
 * premium screens overwrite the premium flag and persist it.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.billing.BillingManager
import com.ralvilin.malwarfireprotector.model.CategoriesData
import com.ralvilin.malwarfireprotector.model.FeatureCategory
import com.ralvilin.malwarfireprotector.util.AlertUtil
import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.FeatureStateUtil
import com.ralvilin.malwarfireprotector.util.KotlinLog
import com.ralvilin.malwarfireprotector.util.ScreenRoutingUtil
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.util.setStatusBarColor
import com.ralvilin.malwarfireprotector.view.adapter.FeaturesAdapter
import com.ralvilin.malwarfireprotector.view.customViews.ActionClickListener
import com.ralvilin.malwarfireprotector.view.customViews.RecyclingToolbar
import com.ralvilin.malwarfireprotector.viewModel.AppCategoriesViewModel

class MainActivity : CategoriesBaseActivity() {


    private lateinit var toolbar: RecyclingToolbar
    private lateinit var categoriesViewModel: AppCategoriesViewModel
    private lateinit var featuresRecyclerView: RecyclerView
    private lateinit var featuresAdapter: FeaturesAdapter
    /**
     * Starts empty so the adapter and onResume have a list to work with before the first LiveData
     * emission.
     */
    private var categoryList: List<FeatureCategory> = ArrayList()
    /**
     * Read from SharedPrefsManager in onCreate; onActivityResult overwrites it and writes it back.
     */
    private var isPremiumPurchased: Boolean = false
    private lateinit var billingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setStatusBarColor(this, R.color.colorPrimary, true)
        billingManager = BillingManager(this)
        isPremiumPurchased = SharedPrefsManager.isPremium(this)
        categoriesViewModel =
            ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(
                AppCategoriesViewModel::class.java
            )
        // Must run before setCategoriesList and onResume, because both use featuresAdapter, a
        // lateinit created in setAdapter.
        setViews()
        setCategoriesList()
        categoriesViewModel.fetchCategories(isPremiumPurchased)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only RESULT_OK from the settings or premium screens; cancelled results and
        // FROM_MAIN_SERVICE_REQUEST_CODE results leave the flag untouched.
        if ((requestCode == AppConstants.SETTINGS_ACTIVITY_REQUEST_CODE || requestCode == AppConstants.FROM_MAIN_PREMIUM_REQUEST_CODE)&&resultCode == Activity.RESULT_OK) {
                if (data?.extras != null) {
                    // If extras exist but lack the key, the default false is stored, so premium
                    // status is cleared; null data keeps the previous flag.
                    isPremiumPurchased = data.getBooleanExtra(AppConstants.PREMIUM_FOR_RESULT_KEY, false)
                    SharedPrefsManager.setIsPremium(this, isPremiumPurchased)                }
        }
    }

    override fun onResume() {
        super.onResume()
        KotlinLog.info(message = "OnResume called")
        // onResume runs after onCreate and on every return from a launched screen, so category
        // state is reapplied each time, even while categoryList is still empty.
        FeatureStateUtil.updateCategories(this, categoryList)
        featuresAdapter.updateList(categoryList)
    }

    private fun setViews() {
        toolbar = findViewById(R.id.main_toolbar)
        featuresRecyclerView = findViewById(R.id.app_features_recycler_view)

        setSupportActionBar(toolbar)
        setToolbarActionListener()
        setAdapter()

        featuresRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        featuresRecyclerView.itemAnimator = DefaultItemAnimator()
        featuresRecyclerView.adapter = featuresAdapter
    }

    private fun setCategoriesList() {
        categoriesViewModel.categoriesLiveData.observe(this, object : Observer<CategoriesData> {
            override fun onChanged(categoriesData: CategoriesData?) {
                // Keeping the list in categoryList lets onResume reprocess the latest emission
                // later.
                categoryList = categoriesData!!.categories
                featuresAdapter.updateList(categoriesData.categories)
            }
        })
    }

    private fun setAdapter() {
        featuresAdapter = FeaturesAdapter(this, categoryList)
        featuresAdapter.actionClickListener = object : ActionClickListener() {

            override fun onCategoryClick(featureCategory: FeatureCategory) {
                super.onCategoryClick(featureCategory)
                showActivationDialog(featureCategory)
            }
        }
    }

    private fun showActivationDialog(featureCategory: FeatureCategory) {
        // Premium categories open the premium screen whatever isPremiumPurchased holds; the
        // outcome returns through onActivityResult.
        if (featureCategory.isPremiumFeature) {
             val intent = ScreenRoutingUtil.getPremiumScreenIntent()
            intent.putExtra(AppConstants.FROM_MAIN_ACTIVITY_KEY, true)
            startActivityForResult(intent, AppConstants.FROM_MAIN_PREMIUM_REQUEST_CODE)
        }else {
            // A free category whose stored active state, looked up by title, is false gets a
            // dialog; an active one opens its screen with the category passed as an extra.
            if (!SharedPrefsManager.getIsActiveByTitle(this, featureCategory.categoryTitle)) {
                AlertUtil.showDialog(this, featureCategory.categoryTitle)
            } else {
                val intent = ScreenRoutingUtil.getCategoriesIntent(featureCategory)
                intent.putExtra(AppConstants.FEATURE_CATEGORY_EXTRA, featureCategory)
                startActivityForResult(intent, AppConstants.FROM_MAIN_SERVICE_REQUEST_CODE)
            }
        }

    }

    private fun setToolbarActionListener() {
        toolbar.setToolbarActionListener(object : ActionClickListener() {
            override fun onEndActionClick() {
                // Settings is started for a result, so a premium change made there reaches
                // onActivityResult.
                val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                startActivityForResult(intent, AppConstants.SETTINGS_ACTIVITY_REQUEST_CODE)
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
            }
        })


    }
}
