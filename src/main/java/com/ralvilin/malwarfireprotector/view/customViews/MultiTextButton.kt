/*
 * Builds a compound button from an inflated layout that holds start, center and end text views
 * inside an inner parent view. The constructor inflates the layout, binds the views, then reads
 * the MultiTextButton attributes once and recycles them. Padding from XML is stored in fields and
 * applied to the inner view by the overridden setPadding, not to this layout. Public setters
 * replace any of the three texts at runtime from a string or a string resource.
 */
package com.ralvilin.malwarfireprotector.view.customViews

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralvilin.malwarfireprotector.R

class MultiTextButton(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs) {
    /**
     * Pixel padding values, truncated from float dimensions in setAttributes and 0 when absent;
     * setPadding reads them.
     */
    private var parentPaddingStart: Int = 0
    private var parentPaddingEnd: Int = 0
    private var parentPaddingTop: Int = 0
    private var parentPaddingBottom: Int = 0
    private var parentPadding: Int = 0


    private lateinit var parent: View
    private lateinit var startText: TextView
    private lateinit var endText: TextView
    private lateinit var centerText: TextView

    /**
     * Valid only until recycle at the end of setAttributes; it must not be read after that.
     */
    private val attributes: TypedArray
    init {
        // Inflating with this as root attaches the layout's children here, which lets bindViews
        // find them by id.
        inflate(context, R.layout.multi_text_button, this)

        attributes = context.obtainStyledAttributes(attrs, R.styleable.MultiTextButton)

        // Binding must come first because setAttributes writes to the lateinit views; the reverse
        // order throws UninitializedPropertyAccessException.
        bindViews()
        setAttributes()
    }

    private fun setAttributes() {
        // getDimension returns pixels as a float, and toInt truncates, so 10.8 becomes 10.
        parentPaddingStart = attributes.getDimension(R.styleable.MultiTextButton_buttonPaddingStart, 0f).toInt()
        parentPaddingEnd = attributes.getDimension(R.styleable.MultiTextButton_buttonPaddingEnd, 0f).toInt()
        parentPaddingTop = attributes.getDimension(R.styleable.MultiTextButton_buttonPaddingTop, 0f).toInt()
        parentPaddingBottom = attributes.getDimension(R.styleable.MultiTextButton_buttonPaddingBottom, 0f).toInt()
        parentPadding = attributes.getDimension(R.styleable.MultiTextButton_buttonPadding, 0f).toInt()


        // getText yields null when the attribute is missing, which leaves the view empty.
        startText.text = attributes.getText(R.styleable.MultiTextButton_startText)
        centerText.text = attributes.getText(R.styleable.MultiTextButton_centerText)
        endText.text = attributes.getText(R.styleable.MultiTextButton_endText)

        // A missing style falls back to bold; a null typeface with a style picks the default
        // family in that style.
        startText.setTypeface(null, attributes.getInt(R.styleable.MultiTextButton_startTextStyle, Typeface.BOLD))
        centerText.setTypeface(null, attributes.getInt(R.styleable.MultiTextButton_centerTextStyle, Typeface.BOLD))
        endText.setTypeface(null, attributes.getInt(R.styleable.MultiTextButton_endTextStyle, Typeface.BOLD))

        startText.setTextColor(attributes.getColor(R.styleable.MultiTextButton_startTextColor, Color.BLACK))
        centerText.setTextColor(attributes.getColor(R.styleable.MultiTextButton_centerTextColor, Color.BLACK))
        endText.setTextColor(attributes.getColor(R.styleable.MultiTextButton_endTextColor, Color.BLACK))

        // getDimensionPixelSize already returns pixels, so the PX unit keeps the size from being
        // scaled a second time.
        startText.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.getDimensionPixelSize(R.styleable.MultiTextButton_startTextSize, 0).toFloat())
        centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.getDimensionPixelSize(R.styleable.MultiTextButton_centerTextSize, 0).toFloat())
        endText.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.getDimensionPixelSize(R.styleable.MultiTextButton_endTextSize, 0).toFloat())

        attributes.recycle()
    }

    /**
     * The arguments are ignored. The padding stored from the attributes, already in pixels, goes to
     * the inner parent view instead of to this layout.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        parent.setPadding(
                parentPaddingStart,
                parentPaddingTop,
                parentPaddingEnd,
                parentPaddingBottom
        )
    }

    private fun bindViews() {
        parent = findViewById(R.id.parent_view)
        startText = findViewById(R.id.custom_button_start_text)
        endText = findViewById(R.id.custom_button_end_text)
        centerText = findViewById(R.id.custom_button_center_text)
    }

    fun setStartText(text: String){ startText.text = text }
    fun setCenterText(text: String){ centerText.text = text }
    fun setEndText(text: String){ endText.text = text }

    /**
     * Resources.getString throws Resources.NotFoundException for an unknown id.
     */
    fun setStartText(resId: Int){ startText.text = resources.getString(resId) }
    fun setCenterText(resId: Int){ centerText.text = resources.getString(resId) }
    fun setEndText(resId: Int){ endText.text = resources.getString(resId) }


    /**
     * Rounds dp to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
     */
    private fun setDpToPixels(value: Int): Int {
        val scale: Float = context.resources.displayMetrics.density
        return (value * scale + 0.5f).toInt()
    }
}
