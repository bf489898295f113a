/*
 * Callbacks for a features list: one for a tapped category, one for a tapped single feature.
 */
package com.ralvilin.malwarfireprotector.view.listeners

import com.ralvilin.malwarfireprotector.model.Feature
import com.ralvilin.malwarfireprotector.model.FeatureCategory

interface FeaturesClickListener {
    fun onCategoryClick(featureCategory: FeatureCategory)
    fun onFeatureClick(feature: Feature)
}
