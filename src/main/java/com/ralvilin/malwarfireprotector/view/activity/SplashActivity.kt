/*
 * Routes the launch once an InstallState arrives on RxEventBus: a connected, non-organic install
 * opens BuyView with its AppsFlyer event, and anything else takes the organic path. That path
 * sends first-time users to PremiumFeaturesActivity. Other users get a BillingManager purchase
 * check, which stores the premium flag and opens MainActivity or PremiumFeaturesActivity. Every
 * route finishes the splash, which stays on screen until the event arrives.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.billing.BillingManager
import com.ralvilin.malwarfireprotector.model.InstallState
import com.ralvilin.malwarfireprotector.model.enums.ConnectionState
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.util.setStatusBarColor
import com.ralvilin.malwarfireprotector.view.listeners.RxEventBus
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

class SplashActivity : AppCompatActivity() {

    private lateinit var disposable: Disposable
    private lateinit var billingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setStatusBarColor(this, R.color.colorPrimaryDark, true)
        billingManager = BillingManager(this)
        observeEvent()
    }

    private fun observeEvent() {
        // The subscription is kept so onDestroy can end it.
        disposable = RxEventBus.listen(InstallState::class.java)
            .subscribe(object : Consumer<InstallState> {
                override fun accept(t: InstallState) {
                    if (t.connectionInfo.connectionState == ConnectionState.CONNECTED) {
                        if (t.appsFlyerEvent.isOrganic) {
                            startOrganic()
                        } else {
                            val viewIntent = Intent(this@SplashActivity, BuyView::class.java)
                            // The whole event travels as an extra for BuyView to read.
                            viewIntent.putExtra("AppsFlyerEvent", t.appsFlyerEvent)
                            startActivity(viewIntent)
                            finish()
                        }
                    } else {
                        // Without a connection, the event's organic flag is never consulted.
                        startOrganic()
                    }
                }
            })
    }

    private fun startOrganic() {
        val isFirstTimeUser = SharedPrefsManager.isFirstTimeUser(this)
        if (isFirstTimeUser) {
            val launchIntent = Intent(this, PremiumFeaturesActivity::class.java)
            startActivity(launchIntent)
            // Clearing the flag here sends later launches to the purchase check.
            SharedPrefsManager.setIsFirstTimeUser(this, false)
            finish()
        } else {
            checkPremiumStatus()
        }
    }

    private fun checkPremiumStatus() {
        billingManager.checkPurchaseStatus(object : BillingManager.PurchaseStatusListener {
            override fun onResult(status: Boolean) {
                // The stored flag is written both ways, so a false status clears an earlier true.
                if (status) {
                    SharedPrefsManager.setIsPremium(this@SplashActivity, true)
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                } else {
                    SharedPrefsManager.setIsPremium(this@SplashActivity, false)
                    startActivity(Intent(this@SplashActivity, PremiumFeaturesActivity::class.java))
                }
                finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the bus subscription so a later event cannot start activities from a destroyed
        // splash.
        if (!disposable.isDisposed) disposable.dispose()
    }
}
