/*
 * Shows a single-product premium offer with a text that scrolls itself, and turns a button press
 * into either a purchase through BillingManager or a free-trial exit. The scroll runs as a chain
 * of handler posts. Attaching to the window starts it, and each step posts the next one after 50
 * ms. A touch cancels it, lifting the finger restarts it from the top after 1.5 s, and detaching
 * cancels it. After a successful purchase the activity either opens MainActivity or, when started
 * from settings or the main screen, hands the result back to its caller, and it finishes in both
 * cases.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.billing.BillingConstants
import com.ralvilin.malwarfireprotector.billing.BillingManager
import com.ralvilin.malwarfireprotector.util.AppConstants
import com.ralvilin.malwarfireprotector.util.ResourceUtil
import com.ralvilin.malwarfireprotector.util.SharedPrefsManager
import com.ralvilin.malwarfireprotector.view.customViews.MultiTextButton

class PremiumSingleActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var buyButton: MultiTextButton
    private lateinit var freeTrialButton: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var scrollingTextView: TextView

    private lateinit var billingManager: BillingManager

    /**
     * Scroll offset in pixels for the autoscroll; each step adds 2, and it wraps to 0 once it
     * reaches the text's height.
     */
    private var scrollPosition: Float = 0F
    /**
     * Read from the launching intent in onCreate; when this or isPremiumFromMain is set, the
     * screen only finishes instead of opening MainActivity.
     */
    private var isFromSettings: Boolean = false
    private var isPremiumFromMain: Boolean = false

    /**
     * Every pending callback on this handler belongs to the autoscroll, so clearing all its
     * messages is how the scroll is stopped.
     */
    var handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_single)
        billingManager = BillingManager(this)
        bindViews()
        ResourceUtil.setClickableText(scrollingTextView, this)
        setScrollListener(scrollView)
        isFromSettings = intent.getBooleanExtra(AppConstants.PREMIUM_FOR_RESULT_KEY, false)
        isPremiumFromMain = intent.getBooleanExtra(AppConstants.FROM_MAIN_ACTIVITY_KEY, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        billingManager.destroy()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clearing first keeps a single post chain running if the window is attached again.
        handler.removeCallbacksAndMessages(null)
        handler.post(object : Runnable {
            override fun run() {
                scrollText(scrollView, false)
            }
        })
    }

    override fun onDetachedFromWindow() {
        // Stops the chain so no further steps are posted once the window is gone.
        stopAutoscroll()
        super.onDetachedFromWindow()
    }

    override fun onClick(v: View?) {
        when (v) {
            buyButton -> {
                // When the product id is null, the press does nothing.
                BillingConstants.singleProduct.first?.let { startActivityPurchased(it) }
            }
            freeTrialButton -> startActivityPurchased(BillingConstants.SUBSCRIPTION_FREE_TRIAL)
        }
    }

    private fun bindViews() {
        buyButton = findViewById(R.id.button_start_now)
        freeTrialButton = findViewById(R.id.limited_version_button)
        scrollView = findViewById(R.id.auto_scrolling_view)
        scrollingTextView = findViewById(R.id.scrolling_text)
        buyButton.setOnClickListener(this)
        freeTrialButton.setOnClickListener(this)
    }

    private fun setScrollListener(scrollView: ScrollView) {
        scrollView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    // Any contact stops the autoscroll so it does not fight the user's drag.
                    MotionEvent.ACTION_DOWN -> stopAutoscroll()
                    MotionEvent.ACTION_MOVE -> stopAutoscroll()
                    MotionEvent.ACTION_UP -> {
                        stopAutoscroll()
                        // Restarts from the top 1.5 s after release; a new touch within that time
                        // cancels the restart.
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                scrollText(scrollView, true)
                            }
                        }, 1500L)
                    }
                }
                // Passing the event on to the view keeps manual scrolling working.
                return view?.onTouchEvent(event) ?: true
            }
        })
    }

    internal fun scrollText(scrollView: ScrollView, resetScroll: Boolean) {
        // The first child is the scrolled text, and its height bounds scrollPosition.
        val textView = scrollView.getChildAt(0)
        val textViewHeight = textView.height
        if (resetScroll) {
            // A reset drops the old chain before the post below, so only one chain remains.
            handler.removeCallbacksAndMessages(null)
            scrollPosition = 0F
        } else {
            if (scrollPosition < textViewHeight) {
                scrollPosition += 2F
            } else {
                scrollPosition = 0F
            }
        }
        // The target lags the position by the view's height divided by 1.25. With a 1000 px view
        // the lag is 800, so the target stays below zero until the position passes 800, which
        // takes 400 steps, about 20 s.
        scrollView.smoothScrollTo(0, scrollPosition.toInt() -
                ((scrollView.height / 1.25f).toInt()))
        // Each step schedules the next, giving about 40 px of movement per second until
        // stopAutoscroll clears the handler.
        handler.postDelayed(object : Runnable {
            override fun run() {
                scrollText(scrollView, false)
            }
        }, 50L)
    }

    internal fun stopAutoscroll() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun startActivityPurchased(productId: String) {
        val launchIntent = Intent(this, MainActivity::class.java)
        // The free trial skips billing entirely.
        if (productId == BillingConstants.SUBSCRIPTION_FREE_TRIAL) {
            if (!isFromSettings && !isPremiumFromMain) {
                launchIntent.putExtra("premiumProductId", BillingConstants.SUBSCRIPTION_FREE_TRIAL)
                startActivity(launchIntent)
                // The premium flag is stored as false for the trial before this screen closes.
                SharedPrefsManager.setIsPremium(this, false)
                finish()
            } else {
                // Callers from settings or the main screen get no result set here, only the
                // finish.
                finish()
            }
        } else {
            billingManager.purchaseProduct(productId, object :
                    BillingManager.PurchaseSuccessListener {
                override fun onPurchaseSuccess(isSuccessful: Boolean) {
                    // A failed purchase leaves the screen open and changes nothing.
                    if (isSuccessful) {
                        billingManager.trackPurchaseEvent()
                        SharedPrefsManager.setIsPremium(this@PremiumSingleActivity, isSuccessful)

                        if (!isFromSettings && !isPremiumFromMain) {
                            launchIntent.putExtra("premiumProductId", productId)
                            startActivity(launchIntent)
                            finish()
                        } else {
                            // The caller reads PREMIUM_FOR_RESULT_KEY, which is always true here
                            // because only a success reaches this branch.
                            val resultIntent = Intent()
                            resultIntent.putExtra(AppConstants.PREMIUM_FOR_RESULT_KEY, isSuccessful)
                            setResult(RESULT_OK, resultIntent)
                            finish()
                        }
                    }
                }
            })
        }
    }
}
