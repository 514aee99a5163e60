package com.lanneto.doctor.utils

import android.content.Context
import android.content.Intent

/**
 * Launcher icon badge with the unread count.
 */
object BadgeUtils {
    /** Last count shown; the application shows it again on Xiaomi when the app goes to background. */
    var xiaoMiNumber = 0

    fun updateBadge(context: Context, count: Int) {
        xiaoMiNumber = count
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count", count)
            .putExtra("badge_count_package_name", context.packageName)
            .putExtra("badge_count_class_name", launcher.className))
    }
}
