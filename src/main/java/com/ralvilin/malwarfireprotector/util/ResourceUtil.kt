/*
 * Loads text from raw resources into TextViews and marks fixed phrases in it as bold or clickable
 * through SpannableTextUtil. Each public method reads the resource, assigns the whole text to the
 * view, then walks every regex match and hands the matched phrase to SpannableTextUtil. Clickable
 * phrases open a URL taken from string resources through ScreenRoutingUtil.
 */
package com.ralvilin.malwarfireprotector.util

import android.content.Context
import android.widget.TextView
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.view.listeners.SpanClickListener
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.regex.Pattern

class ResourceUtil {

    companion object {
        /**
         * Copies the stream one byte at a time and decodes the bytes with the platform default
         * charset. On an IOException it returns whatever was read before the failure, possibly an
         * empty string.
         */
        private fun getTextFromResource(context: Context, resourceId: Int): String {
            val inputStream = context.resources.openRawResource(resourceId)
            val byteArrayOutputStream = ByteArrayOutputStream()
            var i: Int

            try {
                i = inputStream.read()
                while (i != -1) {
                    byteArrayOutputStream.write(i)
                    i = inputStream.read()
                }
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return byteArrayOutputStream.toString()
        }


        fun setBoldText(context: Context, textView: TextView, resourceNumber: Int) {
            // Every occurrence of each listed phrase is passed on for bolding, not only the first. A
            // longer phrase comes before its own first word, so that the whole phrase matches.
            val pattern = Pattern.compile("(Settings|Security & Location|Screen Lock|" +
                    "System Update|System|Advanced|How Web Antivirus protects you|What can happen|How to spot suspicious links:)")
            // The view text is set before the loop, and each match passes only the phrase text,
            // not its position, to SpannableTextUtil.
            val text = getTextFromResource(context, resourceNumber)
            val matcher = pattern.matcher(text)
            textView.text = text
            while (matcher.find()) {
                val foundedText = matcher.group()
                SpannableTextUtil.setBoldText(textView, foundedText)
            }
        }

        fun setClickableText(scrollingTextView: TextView, context: Context) {
            val pattern = Pattern.compile("(Privacy Policy|Terms and Conditions)")
            val text = getTextFromResource(context, R.raw.payment_rules)
            val matcher = pattern.matcher(text)
            scrollingTextView.text = text
            while (matcher.find()) {
                val foundedText = matcher.group()
                // The pattern has only two alternatives, so any match other than "Privacy Policy"
                // is "Terms and Conditions" and gets the terms link.
                val link = if (matcher.group() == "Privacy Policy") {
                    context.getString(R.string.link_privacy_policy)
                } else {
                    context.getString(R.string.link_terms)
                }
                // link is a new val for each match, so each listener keeps its own URL and never
                // the last one found.
                SpannableTextUtil.setOnTextClick(scrollingTextView, foundedText, object :
                    SpanClickListener {
                    override fun onTextClick() {
                        context.startActivity(ScreenRoutingUtil.getUrlIntent(link))
                    }
                })
            }
        }
    }
}
