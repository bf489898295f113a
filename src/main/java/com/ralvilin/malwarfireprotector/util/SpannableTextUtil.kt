/*
 * Applies a click span or a bold span to the first occurrence of a substring inside a TextView's
 * current text. When the text is already Spannable it is changed in place; otherwise it is copied
 * into a SpannableString and set back on the view. Both methods then make sure the view uses
 * LinkMovementMethod.
 */
package com.ralvilin.malwarfireprotector.util

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.StyleSpan
import android.widget.TextView
import com.ralvilin.malwarfireprotector.view.listeners.SpanClickListener

class SpannableTextUtil {
    companion object {
        fun setOnTextClick(
            textView: TextView,
            clickableText: String,
            spanClickListener: SpanClickListener,
        ) {
            val text = textView.text
            val string: String = text.toString()
            val span = ClickSpan(spanClickListener)
            // Only the first match is used; for the text "Read the terms" and the substring
            // "terms", start is 9 and end is 14, with end exclusive.
            val start: Int = string.indexOf(clickableText)
            val end: Int = start + clickableText.length
            // A missing substring leaves both the text and the movement method untouched.
            if (start == -1) return
            if (text is Spannable) {
                text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                // Plain text cannot hold spans, so the copy must be assigned back to the view for
                // the span to take effect.
                val s: SpannableString = SpannableString.valueOf(text)
                s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textView.text = s
            }
            val linkMovementMethod: MovementMethod? = textView.movementMethod
            // Click spans only receive touch events when the view uses LinkMovementMethod; a view
            // that already has one keeps it.
            if (linkMovementMethod !is LinkMovementMethod) {
                textView.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        fun setBoldText(textView: TextView, spannableText: String) {
            val span = StyleSpan(Typeface.BOLD)
            val text = textView.text
            val string: String = text.toString()
            val start: Int = string.indexOf(spannableText)
            val end: Int = start + spannableText.length
            if (start == -1) return
            if (text is Spannable) {
                text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                val s: SpannableString = SpannableString.valueOf(text)
                s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textView.text = s
            }
            val linkMovementMethod: MovementMethod? = textView.movementMethod
            if (linkMovementMethod !is LinkMovementMethod) {
                textView.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }
}
