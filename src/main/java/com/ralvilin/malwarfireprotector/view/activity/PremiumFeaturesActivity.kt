/*
 * Shows the premium features screen; its continue button opens the premium screen and closes this
 * one.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.util.ScreenRoutingUtil
import com.ralvilin.malwarfireprotector.util.setStatusBarColor

class PremiumFeaturesActivity : CategoriesBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_features)
        setStatusBarColor(this@PremiumFeaturesActivity, R.color.colorPrimary, true)
       setFreeVersionScreens()

    }

    private fun setFreeVersionScreens() {
        val button = findViewById<Button>(R.id.button_continue)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = ScreenRoutingUtil.getPremiumScreenIntent()
                startActivity(intent)
                // Finishing here keeps this screen off the back stack, so back from the premium
                // screen skips it.
                finish()
            }
        })
    }

}
