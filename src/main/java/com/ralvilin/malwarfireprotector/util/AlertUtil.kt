/*
 * Shows a themed confirmation dialog where OK marks the named feature active through
 * SharedPrefsManager and Cancel only closes it.
 */
package com.ralvilin.malwarfireprotector.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ralvilin.malwarfireprotector.R

class AlertUtil {
    companion object {
        fun showDialog(context: Context, featureTitle: String) {

            val builder = AlertDialog.Builder(context, R.style.AppTheme_DefaultDialog)
            builder.setTitle("This feature is disabled")
            builder.setMessage("To enable this feature press OK")

            // The feature is switched on only from OK, before the dialog is dismissed.
            builder.setPositiveButton("OK") { dialog, _ ->
                SharedPrefsManager.setIsActiveFromDialog(context, featureTitle)
                dialog?.dismiss()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog?.dismiss()
            }
            // create and show need a context that can host a window, such as an Activity.
            val dialog = builder.create()
            dialog.show()

        }
    }
}
