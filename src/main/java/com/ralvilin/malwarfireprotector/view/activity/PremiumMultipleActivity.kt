/*
 * Presents weekly, monthly and yearly subscription choices plus a free option, and routes the user
 * once a choice is made. Tapping a plan stores its product name and index, and highlights that
 * button; the start button then sends the stored name to BillingManager for purchase. A successful
 * purchase saves the premium flag in SharedPrefsManager and then either returns a result or opens
 * MainActivity, depending on the launch-intent flags. The free option skips billing.
 * BillingManager is created in onCreate and released in onDestroy.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.billing.BillingConstants
import com.ralvilin.malwarfireprotector.billing.BillingManager
import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.ScreenRoutingUtil
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.util.setStatusBarColor

class PremiumMultipleActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var billingManager: BillingManager

    private lateinit var weeklyPrice: TextView
    private lateinit var monthlyPrice: TextView
    private lateinit var yearlyPrice: TextView

    /**
     * An empty string means no plan has been picked yet; the start button checks for that.
     */
    private var productName = ""
    /**
     * 0, 1 and 2 stand for weekly, monthly and yearly, the same values setActivatedButton switches
     * on.
     */
    private var subscriptionProductId = 0
    private lateinit var startButton: View
    private lateinit var weeklyTrialButton: View
    private lateinit var monthlyTrialButton: View
    private lateinit var yearlyTrialButton: View
    private lateinit var freeTrialButton: TextView

    /**
     * Set from the launch intent; when either flag is true, the purchase and free paths just close
     * this screen instead of starting MainActivity.
     */
    private var isFromSettings = false
    private var isPremiumFromMain = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_multiple)
        setStatusBarColor(this, R.color.colorPrimary, true)
        billingManager = BillingManager(this)
        bindViews()
        isFromSettings = intent.getBooleanExtra(AppConstants.PREMIUM_FOR_RESULT_KEY, false)
        isPremiumFromMain = intent.getBooleanExtra(AppConstants.FROM_MAIN_ACTIVITY_KEY, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Needs onCreate to have assigned billingManager, since reading an unassigned lateinit
        // field throws.
        billingManager.destroy()
    }

    /**
     * Views are matched by reference against the fields assigned in bindViews.
     */
    override fun onClick(view: View?) {
        when (view) {
            startButton -> {
                // Choosing a plan only selects it; the purchase starts only here, and only after a
                // plan was picked.
                if (productName == "") {
                    Toast.makeText(this, getString(R.string.select_product), Toast.LENGTH_SHORT).show()
                } else {
                    startActivityPurchased(productName)
                }
            }
            weeklyTrialButton -> {
                subscriptionProductId = 0
                // The `!!` throws if the pair's first element is null.
                productName = BillingConstants.SUBSCRIPTION_WEEKLY.first!!
                setActivatedButton(subscriptionProductId)
            }
            monthlyTrialButton -> {
                subscriptionProductId = 1
                productName = BillingConstants.SUBSCRIPTION_MONTHLY.first!!
                setActivatedButton(subscriptionProductId)
            }
            yearlyTrialButton -> {
                subscriptionProductId = 2
                productName = BillingConstants.SUBSCRIPTION_YEARLY.first!!
                setActivatedButton(subscriptionProductId)
            }
            // Ignores any selected plan and goes straight to the non-billing path.
            freeTrialButton -> {
                startActivityPurchased(BillingConstants.SUBSCRIPTION_FREE_TRIAL)
            }
        }
    }

    /**
     * Activates exactly one of the three buttons so the selected state can be shown; any other
     * index leaves all of them unchanged.
     */
    private fun setActivatedButton(productId: Int) {
        when(productId) {
            0 -> {
                weeklyTrialButton.isActivated = true
                monthlyTrialButton.isActivated = false
                yearlyTrialButton.isActivated = false
            }
            1 -> {
                monthlyTrialButton.isActivated = true
                weeklyTrialButton.isActivated = false
                yearlyTrialButton.isActivated = false
            }
            2 -> {
                yearlyTrialButton.isActivated = true
                weeklyTrialButton.isActivated = false
                monthlyTrialButton.isActivated = false
            }
        }
    }

    private fun bindViews() {
        weeklyPrice = findViewById(R.id.weekly_text)
        // Each plan's label text comes from the second element of its BillingConstants pair.
        weeklyPrice.text = BillingConstants.SUBSCRIPTION_WEEKLY.second
        monthlyPrice = findViewById(R.id.monthly_text)
        monthlyPrice.text = BillingConstants.SUBSCRIPTION_MONTHLY.second
        yearlyPrice = findViewById(R.id.yearly_text)
        yearlyPrice.text = BillingConstants.SUBSCRIPTION_YEARLY.second
        // Both links open an external page through the intent that ScreenRoutingUtil builds.
        findViewById<TextView>(R.id.terms_of_use).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = ScreenRoutingUtil.getUrlIntent(AppConstants.TERMS_OF_USE_LINK)
                startActivity(intent)
            }
        })
        findViewById<TextView>(R.id.privacy_policy_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = ScreenRoutingUtil.getUrlIntent(AppConstants.PRIVACY_POLICY_LINK)
                startActivity(intent)
            }
        })

        // The weekly plan uses button_start_now, and the purchase trigger uses start_now_button.
        weeklyTrialButton = findViewById(R.id.button_start_now)
        monthlyTrialButton = findViewById(R.id.button_buy_monthly)
        yearlyTrialButton = findViewById(R.id.button_buy_yearly)
        freeTrialButton = findViewById(R.id.limited_version_button)
        startButton = findViewById(R.id.start_now_button)
        startButton.setOnClickListener(this)
        weeklyTrialButton.setOnClickListener(this)
        monthlyTrialButton.setOnClickListener(this)
        yearlyTrialButton.setOnClickListener(this)
        freeTrialButton.setOnClickListener(this)
    }

    private fun startActivityPurchased(productId: String) {
        val intent = Intent(this, MainActivity::class.java)
        // Free path: when opened by a caller, it finishes without setResult, so the caller gets
        // Android's default RESULT_CANCELED. Otherwise it opens MainActivity with the free-trial
        // id and stores premium as false.
        if (productId == BillingConstants.SUBSCRIPTION_FREE_TRIAL) {
            if (isFromSettings || isPremiumFromMain) {
                finish()
            } else {
                intent.putExtra("premiumProductId", BillingConstants.SUBSCRIPTION_FREE_TRIAL)
                startActivity(intent)
                SharedPrefsManager.setIsPremium(this@PremiumMultipleActivity, false)
                finish()
            }
            return
        }
        // The outcome arrives in a callback; when isSuccessful is false nothing happens and the
        // screen stays open.
        billingManager.purchaseProduct(productId, object : BillingManager.PurchaseSuccessListener {
            override fun onPurchaseSuccess(isSuccessful: Boolean) {
                if (isSuccessful) {
                    // The event is tracked and the premium flag saved before any navigation, so
                    // the next screen already sees premium as true.
                    billingManager.trackPurchaseEvent()
                    SharedPrefsManager.setIsPremium(this@PremiumMultipleActivity, isSuccessful)
                    if (isFromSettings || isPremiumFromMain) {
                        // Opened for a result: report the purchase back to the caller
                        val resultIntent = Intent().apply { putExtra(AppConstants.PREMIUM_FOR_RESULT_KEY, isSuccessful) }
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    } else {
                        // Reuses the MainActivity intent built at the top of the method and passes
                        // along the purchased product id.
                        intent.putExtra("premiumProductId", productId)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        })
    }
}
