/*
 * Callbacks for the toolbar's start, second and end actions and its switch.
 */
package com.ralvilin.malwarfireprotector.view.listeners

interface ToolbarActionListener {
    fun onStartActionClick()
    fun onSwitchClick(isChecked: Boolean)
    fun onSecondActionClick()
    fun onEndActionClick()
}
