package com.lanneto.doctor.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt

/**
 * Status bar helpers. The theme draws screens under a transparent status bar; screens grow their
 * top bar by getHeight().
 */
object StatusBarUtils {
    /** Status bar height in px (24dp when the system does not say). */
    fun getHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) {
            val height = context.resources.getDimensionPixelSize(id)
            if (height > 0) return height
        }
        return (24 * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /** Dark status bar icons and text (API 23 and up); only the light-status-bar flag changes. */
    fun setTextDark(activity: Activity, dark: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decorView = activity.window.decorView
        val flags = decorView.systemUiVisibility
        decorView.systemUiVisibility = if (dark) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    /** An opaque status bar of the given colour; the content then starts below it. */
    fun setColor(activity: Activity, @ColorInt color: Int) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }
}
