/*
 * A rounded image with an optional status badge, inflated from rounded_image_view into this
 * ConstraintLayout. Its init reads the CorneredImageView attributes once for the main icon, the
 * badge icon, the background color and whether the badge shows. The setters later swap icons or
 * toggle the badge.
 */
package com.ralvilin.malwarfireprotector.view.customViews

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralvilin.malwarfireprotector.R

class CorneredImageView(private val currentContext: Context, attrs: AttributeSet) : ConstraintLayout(currentContext, attrs) {
    private lateinit var customIcon: ImageView
    private lateinit var statusIcon: ImageView
    private var hasStatusIcon: Boolean = false
    private lateinit var attributes: TypedArray

    init {
        inflate(this.context, R.layout.rounded_image_view, this)
        customIcon = findViewById(R.id.rounded_image_icon)
        statusIcon = findViewById(R.id.feature_status_icon)
        attributes = this.context.obtainStyledAttributes(attrs, R.styleable.CorneredImageView)

        // Without the attribute there is no status icon.
        setHasStatusIcon(attributes.getBoolean(R.styleable.CorneredImageView_hasStatusIcon, false))
        customIcon.setImageDrawable(attributes.getDrawable(R.styleable.CorneredImageView_customIcon))
        statusIcon.setImageDrawable(attributes.getDrawable(R.styleable.CorneredImageView_statusIcon))
        setBackgroundColor(attributes.getColor(R.styleable.CorneredImageView_imageBackgroundColor, Color.TRANSPARENT))

        attributes.recycle()
    }

    fun setHasStatusIcon(hasStatusIcon: Boolean) {
        this.hasStatusIcon = hasStatusIcon
        // GONE, rather than INVISIBLE, removes the badge from layout, so requestLayout follows to
        // measure the view again.
        statusIcon.visibility = if (hasStatusIcon) View.VISIBLE else View.GONE
        this.invalidate()
        this.requestLayout()
    }

    /**
     * Only the drawable changes. If setHasStatusIcon(false) hid the badge, it stays hidden until
     * that method is called with true.
     */
    fun setStatusIcon(iconResId: Int) {
        statusIcon.setImageDrawable(currentContext.getDrawable(iconResId))
        this.invalidate()
    }

    fun setCustomIcon(iconResId: Int) {
        customIcon.setImageDrawable(currentContext.getDrawable(iconResId))
        this.invalidate()
    }


}
