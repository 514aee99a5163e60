package com.lanneto.doctor.utils

import android.app.ActivityManager
import android.content.Context
import com.lanneto.doctor.BuguApplication

object DevicesUtils {
    /** True while one of the app's screens is in the foreground. */
    fun isForeground(): Boolean {
        val context = BuguApplication.context
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.runningAppProcesses?.any {
            it.processName == context.packageName
                && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } ?: false
    }

    /** True on Huawei's HarmonyOS. */
    fun isHarmonyOSa(): Boolean = try {
        val buildEx = Class.forName("com.huawei.system.BuildEx")
        "harmony".equals(buildEx.getMethod("getOsBrand").invoke(buildEx)?.toString(), true)
    } catch (e: Throwable) {
        false
    }
}
