/*
 * Window and drawable helpers that resolve color resources through Resources.getColor(id, theme),
 * which needs API 23 or higher.
 */
package com.ralvilin.malwarfireprotector.util

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.core.graphics.drawable.DrawableCompat

fun setStatusBarColor(activity: Activity, @ColorRes color: Int, lightStatusBar: Boolean) =
    with(activity.window) {
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        statusBarColor = activity.resources.getColor(color, null)
        // True replaces every existing UI visibility flag with the light-status-bar flag alone;
        // false leaves the flags as they were.
        decorView.systemUiVisibility = when (lightStatusBar) {
            true -> View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else -> decorView.systemUiVisibility
        }
    }


/**
 * Returns the wrapped drawable with the tint set on it, with the color resolved from the
 * application context's resources.
 */
fun Drawable.changeTint(@ColorRes color: Int): Drawable =
    DrawableCompat.wrap(this).apply {
        DrawableCompat.setTint(this, MainApplication.getApplicationContext().resources.getColor(color, null))
    }
