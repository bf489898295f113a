/*
 * A two-line row with an icon in a framed container, built by inflating horizontal_cornered_item
 * into this RelativeLayout and filling it from CorneredHorizontalItem XML attributes. The init
 * block must look up the child views after inflation and before reading attributes into them. The
 * setters then change the same views at runtime.
 */
package com.ralvilin.malwarfireprotector.view.customViews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralvilin.malwarfireprotector.R

class CorneredHorizontalItem(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private val customIcon: ImageView
    private val firstLineText: TextView
    private val secondLineText: TextView
    private val iconParent: View

    init {
        inflate(context, R.layout.horizontal_cornered_item, this)
        // The TypedArray is read in full and then recycled at the end of init, so no attribute may
        // be read after that recycle.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CorneredHorizontalItem)

        customIcon = findViewById(R.id.list_item_image_icon)
        firstLineText = findViewById(R.id.item_first_line_text)
        secondLineText = findViewById(R.id.item_second_line_text)
        iconParent = findViewById(R.id.list_item_icon_container)

        // Both text colors fall back to black when unset.
        customIcon.setImageDrawable(typedArray.getDrawable(R.styleable.CorneredHorizontalItem_horizontalIcon))
        iconParent.background = typedArray.getDrawable(R.styleable.CorneredHorizontalItem_horizontalIconBackground)
        firstLineText.text = typedArray.getString(R.styleable.CorneredHorizontalItem_horizontalFirstLineText)
        secondLineText.text = typedArray.getString(R.styleable.CorneredHorizontalItem_horizontalSecondLineText)
        firstLineText.setTextColor(typedArray.getColor(R.styleable.CorneredHorizontalItem_horizontalFirstLineColor, ContextCompat.getColor(context, R.color.black)))
        secondLineText.setTextColor(typedArray.getColor(R.styleable.CorneredHorizontalItem_horizontalSecondLineColor, ContextCompat.getColor(context, R.color.black)))

        typedArray.recycle()
    }

    fun setIcon(resId: Int) {
        this.customIcon.setImageDrawable(ContextCompat.getDrawable(context, resId))
    }

    /**
     * Hides the second line and puts the text in the first line. Nothing in this class shows the
     * second line again, so a later setSecondLineText changes text that stays hidden.
     */
    fun setCenterLineText(text: String) {
        this.secondLineText.visibility = View.GONE
        this.firstLineText.text = text
    }

    fun setFirstLineText(text: String) {
        this.firstLineText.text = text
    }

    fun setSecondLineText(text: String) {
        this.secondLineText.text = text
    }

    /**
     * resId must be a color resource id, which ContextCompat resolves through the context. A
     * packed ARGB value is not a resource id and would not resolve.
     */
    fun setFirstLineColor(resId: Int) {
        firstLineText.setTextColor(ContextCompat.getColor(context, resId))
    }

    fun setSecondLineColor(resId: Int) {
        secondLineText.setTextColor(ContextCompat.getColor(context, resId))
    }
}
