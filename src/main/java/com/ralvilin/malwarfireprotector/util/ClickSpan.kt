/*
 * A ClickableSpan that passes each click on its text to the listener's onTextClick, ignoring the
 * clicked view.
 */
package com.ralvilin.malwarfireprotector.util

import android.text.style.ClickableSpan
import android.view.View
import com.ralvilin.malwarfireprotector.view.listeners.SpanClickListener

class ClickSpan(var spanClickListener: SpanClickListener) : ClickableSpan() {

    override fun onClick(widget: View) {
        spanClickListener.onTextClick()
    }

}
