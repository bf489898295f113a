/*
 * Shows a fixed "how it works" text, loaded from a raw resource, under a toolbar whose end action
 * closes the screen.
 */
package com.ralvilin.malwarfireprotector.view.activity

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.util.ResourceUtil
import com.ralvilin.malwarfireprotector.view.customViews.ActionClickListener
import com.ralvilin.malwarfireprotector.view.customViews.RecyclingToolbar

class FeatureInfoActivity : AppCompatActivity() {

    private lateinit var toolbar: RecyclingToolbar
    private lateinit var tutorialTextView: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feature_info)

        bindViews()
    }

    private fun bindViews() {
        toolbar = findViewById(R.id.feature_info_toolbar)
        tutorialTextView = findViewById(R.id.feature_info_text)
        // Loads the how_it_works raw resource into the text view through ResourceUtil.setBoldText.
        ResourceUtil.setBoldText(this, tutorialTextView, R.raw.how_it_works)

        // Only the end action is overridden, so the start action keeps whatever
        // ActionClickListener does by default.
        toolbar.setToolbarActionListener(object : ActionClickListener() {
            override fun onEndActionClick() {
                super.onEndActionClick()
                finish()
            }
        })
    }
}
