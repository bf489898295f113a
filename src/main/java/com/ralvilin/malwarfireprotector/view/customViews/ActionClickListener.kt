/*
 * Gives every callback of ToolbarActionListener and FeaturesClickListener an empty body, so a
 * subclass overrides only the events it needs. The adapters use an anonymous subclass of it as a
 * listener that does nothing.
 */
package com.ralvilin.malwarfireprotector.view.customViews

import com.ralvilin.malwarfireprotector.model.Feature
import com.ralvilin.malwarfireprotector.model.FeatureCategory
import com.ralvilin.malwarfireprotector.view.listeners.FeaturesClickListener
import com.ralvilin.malwarfireprotector.view.listeners.ToolbarActionListener

abstract class ActionClickListener : ToolbarActionListener, FeaturesClickListener {
    override fun onCategoryClick(featureCategory: FeatureCategory) {}

    override fun onFeatureClick(feature: Feature) {}

    override fun onEndActionClick() {}

    override fun onSecondActionClick() {}

    override fun onStartActionClick() {}

    override fun onSwitchClick(isChecked: Boolean) {}

}
