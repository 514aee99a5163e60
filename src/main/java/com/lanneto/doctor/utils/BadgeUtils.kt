package com.lanneto.doctor.utils

import android.content.Context
import android.content.Intent
import com.lanneto.doctor.bean.WorkNumBean
import com.lanneto.doctor.network.RequestManager

/**
 * Launcher icon badge with the unread count.
 */
object BadgeUtils {
    /** Last count shown; the application shows it again on Xiaomi when the app goes to background. */
    var xiaoMiNumber = 0

    /** Asks the server for the unread total again, then shows it. */
    fun updateBadge(context: Context) {
        val appContext = context.applicationContext
        RequestManager.getWorkNum(object : RequestManager.RequestManagerCallback<WorkNumBean> {
            override fun requestSuccess(t: WorkNumBean) {
                updateBadge(appContext, t.data?.msg_total ?: 0)
            }
        })
    }

    fun updateBadge(context: Context, count: Int) {
        xiaoMiNumber = count
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count", count)
            .putExtra("badge_count_package_name", context.packageName)
            .putExtra("badge_count_class_name", launcher.className))
    }
}
