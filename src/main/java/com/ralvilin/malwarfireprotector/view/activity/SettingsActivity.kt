/*
 * Shows the settings screen as either a premium or a free fragment, chosen by the purchase status
 * that BillingManager reports. A progress bar stays up until the chosen fragment announces itself
 * on RxEventBus. The premium flag lives in isPremiumPurchased. The billing answer sets it, a
 * result from a purchase screen updates it, and it is handed back to this activity's caller when
 * the toolbar's start action closes the screen.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.billing.BillingManager
import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.setStatusBarColor
import com.ralvilin.malwarfireprotector.view.customViews.ActionClickListener
import com.ralvilin.malwarfireprotector.view.customViews.RecyclingToolbar
import com.ralvilin.malwarfireprotector.view.fragment.FreeSettingsFragment
import com.ralvilin.malwarfireprotector.view.fragment.PremiumSettingsFragment
import com.ralvilin.malwarfireprotector.view.listeners.RxEventBus
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

class SettingsActivity : AppCompatActivity() {

    private lateinit var toolbar: RecyclingToolbar
    private lateinit var fragmentContainer: View
    private lateinit var progressBar: ProgressBar

    private lateinit var billingManager: BillingManager

    /**
     * The only premium state here; it decides which fragment is shown and which result is
     * returned.
     */
    private var isPremiumPurchased = false
    /**
     * Subscription to the current fragment's shown event, replaced on every fragment swap and
     * disposed on destroy.
     */
    private var fragmentShown: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        setStatusBarColor(this, R.color.colorPrimary, true)
        billingManager = BillingManager(this)
        setFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        fragmentShown?.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Other request codes and cancelled results leave the shown fragment untouched.
        if ((requestCode == AppConstants.FROM_SETTINGS_REQUEST_CODE) && (resultCode == RESULT_OK)) {
            // Without extras the previous flag stays, and the fragment is still rebuilt from it.
            if (resultData?.extras != null) {
                isPremiumPurchased = resultData.getBooleanExtra(AppConstants.PREMIUM_FOR_RESULT_KEY, false)
            }
            replaceFragment(isPremiumPurchased)
        }
    }

    private fun setFragment() {
        toolbar = findViewById(R.id.settings_toolbar)
        fragmentContainer = findViewById(R.id.settings_parent)
        progressBar = findViewById(R.id.settings_progress_bar)
        progressBar.visibility = View.VISIBLE
        // INVISIBLE hides the container while keeping its layout space, until the subscription in
        // replaceFragment sees the fragment's event.
        fragmentContainer.visibility = View.INVISIBLE
        toolbar.setToolbarActionListener(object : ActionClickListener() {
            override fun onStartActionClick() {
                super.onStartActionClick()
                val resultIntent = Intent()
                // The caller gets the current flag with RESULT_OK, whether or not anything
                // changed.
                resultIntent.putExtra(AppConstants.PREMIUM_FOR_RESULT_KEY, isPremiumPurchased)
                setResult(RESULT_OK, resultIntent)
                finish()
                // Called right after finish, so these animations replace the default exit
                // transition.
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }
        })
        // No fragment is attached until billing answers, so the progress bar shows until then. The
        // answer may come after the state is saved, and the new fragment replaces any restored one.
        billingManager.checkPurchaseStatus(object : BillingManager.PurchaseStatusListener {
            override fun onResult(status: Boolean) {
                isPremiumPurchased = status
                replaceFragment(isPremiumPurchased)
            }
        })
    }

    private fun replaceFragment(value: Boolean) {
        // True builds a new PremiumSettingsFragment and false a new FreeSettingsFragment on each
        // call.
        val fragment: Fragment = if (value) {
            PremiumSettingsFragment()
        } else {
            FreeSettingsFragment()
        }

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings_parent, fragment)
                .commitAllowingStateLoss()

        /* Display back arrow button*/
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Maps the new fragment to the class the bus is filtered by.
        val type: Class<out Fragment> = when {
            fragment is PremiumSettingsFragment -> PremiumSettingsFragment::class.java
            fragment is FreeSettingsFragment -> FreeSettingsFragment::class.java
            else -> Fragment::class.java
        }
        // Listening by the concrete class means only the matching fragment's event reveals the
        // container.
        fragmentShown?.dispose()
        fragmentShown = RxEventBus.listen(type).subscribe(object : Consumer<Fragment> {
            override fun accept(t: Fragment) {
                // GONE removes the bar's space; repeated events only set the same values again.
                progressBar.visibility = View.GONE
                fragmentContainer.visibility = View.VISIBLE
            }
        })
    }
}
