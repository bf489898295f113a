package com.ralvilin.malwarfireprotector.view.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens that show the feature categories and their features.
 */
open class CategoriesBaseActivity : AppCompatActivity()
