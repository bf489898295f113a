/*
 * A rounded list row with an icon and three text lines (first, second and center), inflated from
 * rounded_list_item into this RelativeLayout. The init block reads the look of the row from
 * CorneredListItem XML attributes: the icon with its background and elevation, plus the text,
 * color, size and style of each line. Afterwards the setters change only the icon, the first two
 * lines and their colors.
 */
package com.ralvilin.malwarfireprotector.view.customViews

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralvilin.malwarfireprotector.R

class CorneredListItem(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {


    private val customIcon: ImageView
    private val firstLineText: TextView
    private val secondLineText: TextView
    private val centerLineText: TextView
    private val iconParent: View

    init {
        inflate(context, R.layout.rounded_list_item, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CorneredListItem)


        customIcon = findViewById(R.id.list_item_image_icon)
        firstLineText = findViewById(R.id.item_first_line_text)
        secondLineText = findViewById(R.id.item_second_line_text)
        // The center line is the view with id subscription_name in the inflated layout.
        centerLineText = findViewById(R.id.subscription_name)
        iconParent = findViewById(R.id.list_item_icon_container)

        // Unset colors fall back to black and unset elevation to 0.
        customIcon.setImageDrawable(typedArray.getDrawable(R.styleable.CorneredListItem_listIcon))
        iconParent.background = typedArray.getDrawable(R.styleable.CorneredListItem_iconBackground)
        iconParent.elevation = typedArray.getDimension(R.styleable.CorneredListItem_iconElevation, 0f)
        firstLineText.text = typedArray.getString(R.styleable.CorneredListItem_firstLineText)
        secondLineText.text = typedArray.getString(R.styleable.CorneredListItem_secondLineText)
        centerLineText.text = typedArray.getString(R.styleable.CorneredListItem_centerLineText)
        firstLineText.setTextColor(typedArray.getColor(R.styleable.CorneredListItem_firstLineColor, ContextCompat.getColor(context, R.color.black)))
        secondLineText.setTextColor(typedArray.getColor(R.styleable.CorneredListItem_secondLineColor, ContextCompat.getColor(context, R.color.black)))
        centerLineText.setTextColor(typedArray.getColor(R.styleable.CorneredListItem_centerLineColor, ContextCompat.getColor(context, R.color.black)))
        // getDimensionPixelSize returns sizes in pixels, so 16dp at density 2.0 gives 32, and an
        // unset size falls back to 50 px. COMPLEX_UNIT_PX keeps the value from being scaled a
        // second time.
        firstLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimensionPixelSize(R.styleable.CorneredListItem_firstLineSize, 50).toFloat())
        secondLineText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            typedArray.getDimensionPixelSize(R.styleable.CorneredListItem_secondLineSize, 50).toFloat()
        )
        centerLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimensionPixelSize(R.styleable.CorneredListItem_centerLineSize, 50).toFloat())

        // The int is used as a Typeface style: 0 normal, 1 bold, 2 italic, 3 bold italic. With a
        // null typeface, TextView uses the default family in that style.
        firstLineText.setTypeface(null, typedArray.getInt(R.styleable.CorneredListItem_firstLineStyle, 0))
        secondLineText.setTypeface(null, typedArray.getInt(R.styleable.CorneredListItem_secondLineStyle, 0))
        centerLineText.setTypeface(null, typedArray.getInt(R.styleable.CorneredListItem_centerLineStyle, 0))

        typedArray.recycle()
    }


    fun setIcon(resId: Int) {
        this.customIcon.setImageDrawable(ContextCompat.getDrawable(context, resId))
    }

    /**
     * Writes the text into the first line view and hides the second line. The center line view
     * keeps the text it got in init, and no method here makes the second line visible again.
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

    fun setFirstLineColor(resId: Int) {
        firstLineText.setTextColor(ContextCompat.getColor(context, resId))
    }

    fun setSecondLineColor(resId: Int) {
        secondLineText.setTextColor(ContextCompat.getColor(context, resId))
    }


}
