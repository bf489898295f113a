/*
 * Builds a configurable toolbar from an inflated layout. The constructor binds the child views,
 * reads the RecyclingToolbar attributes once for icons, texts, title and background color, and
 * then recycles them. Two flags fixed at construction decide whether the second action container
 * is shown and whether it holds a switch or an icon. Runtime setters change the title, icons and
 * switch state. setToolbarActionListener sends clicks on the start and end containers, and switch
 * changes, to a single ToolbarActionListener.
 */
package com.ralvilin.malwarfireprotector.view.customViews

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.view.listeners.ToolbarActionListener

/**
 * Reusable toolbar whose icons, texts, title, color and optional second button
 * are configured from XML attributes and can be changed at runtime.
 * */
class RecyclingToolbar(context: Context, attrs: AttributeSet) :
        Toolbar(context, attrs) {

    // Views
    private lateinit var startIcon: ImageView
    private lateinit var startActionText: TextView
    private lateinit var endIcon: ImageView
    private lateinit var endActionText: TextView
    private lateinit var toolbarTitle: TextView
    private lateinit var toolbarColorContainer: View

    /**
     * Clickable containers around the start and end icon and text; setToolbarActionListener
     * attaches clicks here, not to the inner views.
     */
    private lateinit var startActionButton: View
    private lateinit var endActionButton: View

    private lateinit var secondButtonSwitch: Switch
    private lateinit var secondActionButton: View
    private lateinit var secondButtonIcon: ImageView
    // Attributes
    private val attributes: TypedArray
    /**
     * Set once from XML in setAttributes, false by default, and not changed afterwards in the
     * shown code.
     */
    private var hasStartIcon: Boolean = false
    private var hasEndIcon: Boolean = false
    private var hasStartText: Boolean = false
    private var hasEndText: Boolean = false
    private var hasSecondButton = false
    /**
     * setToolbarActionListener also checks this flag to decide whether the switch gets a listener.
     */
    private var isSecondButtonSwitch = false

    init {
        inflate(context, R.layout.recycling_toolbar, this)

        // Views are bound before setAttributes because it writes to the lateinit view fields, and
        // the attributes are recycled only after every value has been read.
        bindViews()
        attributes = context.obtainStyledAttributes(attrs, R.styleable.RecyclingToolbar)
        setAttributes()
        attributes.recycle()
    }

    /**
     * Binding attributed views from attrs and visibility where necessary.
     */
    private fun setAttributes() {
        hasStartIcon = attributes.getBoolean(R.styleable.RecyclingToolbar_hasStartIcon, false)
        hasEndIcon = attributes.getBoolean(R.styleable.RecyclingToolbar_hasEndIcon, false)
        hasStartText = attributes.getBoolean(R.styleable.RecyclingToolbar_hasStartText, false)
        hasEndText = attributes.getBoolean(R.styleable.RecyclingToolbar_hasEndText, false)
        hasSecondButton = attributes.getBoolean(R.styleable.RecyclingToolbar_hasSecondButton, false)
        isSecondButtonSwitch = attributes.getBoolean(R.styleable.RecyclingToolbar_isSecondButtonSwitch, false)

        // getDrawable returns null for an absent attribute, which leaves the ImageView without an
        // image.
        startIcon.setImageDrawable(attributes.getDrawable(R.styleable.RecyclingToolbar_startActionIcon))
        endIcon.setImageDrawable(attributes.getDrawable(R.styleable.RecyclingToolbar_endActionIcon))


        startActionText.text = attributes.getText(R.styleable.RecyclingToolbar_startActionText)
        endActionText.text = attributes.getText(R.styleable.RecyclingToolbar_endActionText)
        toolbarTitle.text = attributes.getText(R.styleable.RecyclingToolbar_toolbarTitle)
        // White is used when no toolbarColor is given.
        toolbarColorContainer.setBackgroundColor(attributes.getColor(R.styleable.RecyclingToolbar_toolbarColor, Color.WHITE))


        // INVISIBLE, unlike GONE, keeps the container's space in the layout, so the other views
        // keep their positions.
        if (hasSecondButton) {
            secondActionButton.visibility = View.VISIBLE
        } else secondActionButton.visibility = View.INVISIBLE

        // Exactly one of icon and switch is visible: with isSecondButtonSwitch true the switch
        // shows and the icon is hidden, otherwise the reverse.
        if (isSecondButtonSwitch) {
            secondButtonIcon.visibility = View.INVISIBLE
            secondButtonSwitch.visibility = View.VISIBLE
        } else {
            secondButtonIcon.visibility = View.VISIBLE
            secondButtonSwitch.visibility = View.INVISIBLE
        }

    }


    // + Bindings
    private fun bindViews() {
        startIcon = findViewById(R.id.toolbar_icon_start)
        endIcon = findViewById(R.id.toolbar_icon_end)
        secondButtonIcon = findViewById(R.id.toolbar_second_action_icon)
        secondButtonSwitch = findViewById(R.id.toolbar_second_action_switch)
        toolbarColorContainer = findViewById(R.id.toolbar_color_container)
        startActionText = findViewById(R.id.toolbar_action_left)
        endActionText = findViewById(R.id.toolbar_action_right)
        toolbarTitle = findViewById(R.id.toolbar_title)

        startActionButton = findViewById(R.id.toolbar_left_action_container)
        endActionButton = findViewById(R.id.toolbar_right_action_container)
        secondActionButton = findViewById(R.id.toolbar_second_action_container)
    }
    // - Bindings

    /**
     * Functions to reassign the toolbar's views at runtime, so the same toolbar
     * can be reused on different screens.
     */
    // + Custom Title functions
    fun setToolbarTitle(title: String?) {
        toolbarTitle.text = title
    }

    fun setToolbarTitle(title: Int) {
        // title is a string resource id; an unknown id throws Resources.NotFoundException.
        toolbarTitle.text = resources.getString(title)
    }
    // - Custom Title functions


    // + Custom Icon Functions
    fun setStartIcon(icon: Int) {
        // icon is a drawable resource id, resolved with this view's context and its theme.
        startIcon.setImageDrawable(ContextCompat.getDrawable(context, icon))
    }

    fun setEndIcon(icon: Int) {
        endIcon.setImageDrawable(ContextCompat.getDrawable(context, icon))
    }
    // - Custom Icon Functions

    // + Custom Switch functions
    fun setSwitchChecked(newValue: Boolean) {
        // CompoundButton calls its checked-change listener only when the value actually changes.
        // After setToolbarActionListener, this call therefore triggers onSwitchClick, while
        // setting the same value again does nothing.
        secondButtonSwitch.isChecked = newValue
    }
    // - Custom Switch functions

    // + Assign ToolbarListener to small views

    /**
     * Assigns the listener's actions to the start and end buttons, and to the switch if the second button is one
     */
    fun setToolbarActionListener(toolbarActionListener: ToolbarActionListener) {
        // A view keeps one click listener, so calling this method again replaces the previous
        // handlers.
        startActionButton.setOnClickListener {
            toolbarActionListener.onStartActionClick()
        }

        endActionButton.setOnClickListener {
            toolbarActionListener.onEndActionClick()
        }

        // Without a switch, the second button gets no handler here.
        if (isSecondButtonSwitch)
            secondButtonSwitch.setOnCheckedChangeListener { _, isChecked ->
                toolbarActionListener.onSwitchClick(isChecked)
            }
    }
// - Assign ToolbarListener to small views
}
