/*
 * Callback for a tap on a clickable span of text.
 */
package com.ralvilin.malwarfireprotector.view.listeners

interface SpanClickListener {
    fun onTextClick()
}
