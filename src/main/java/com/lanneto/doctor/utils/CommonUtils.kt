package com.lanneto.doctor.utils

import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BuguApplication
import com.lanneto.doctor.bean.BaseInfoBean

/**
 * Base info of the logged-in doctor, kept in memory for the screens that show it.
 */
var baseInfoBean: BaseInfoBean? = null

/**
 * Stores the doctor's base info (the JSON cache is written by the callers).
 * Its JVM name differs from the property setter's, which has the same signature.
 */
@JvmName("storeBaseInfoBean")
fun setBaseInfoBean(bean: BaseInfoBean?) {
    baseInfoBean = bean
}

/** In-memory copy of the access token saved at login / register. */
var token_value: String? = null

object CHAT {
    /** Set once the Tencent IM login succeeded. */
    var IM_INIT_SUCCESS: Boolean = false
}

/**
 * Finishes every live activity. Callers start the next screen first; it is not created yet, so it
 * survives.
 */
fun finishAllActivity() {
    // A copy: finishing removes entries from the list through onActivityDestroyed.
    for (activity in BuguApplication.context.activitys.toList()) {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
}

/**
 * The stored mobile (SP "mobile") with its 4th to 7th characters hidden: 138****5678.
 */
fun replacePhoneCenterFourInvisible(): String {
    val mobile = SPUtils.getInstance().getString("mobile", "")
    if (mobile.length < 7) return mobile
    return mobile.substring(0, 3) + "****" + mobile.substring(7)
}

/**
 * A mainland mobile number: 11 characters starting with 1. The masked form 138****5678 passes too,
 * since the change-password screen checks the masked number it shows.
 */
fun phoneNumberCheck(phone: String): Boolean {
    return phone.length == 11 && phone.startsWith("1")
}

@JvmName("phoneNumberCheckStr")
fun String.phoneNumberCheck(): Boolean = phoneNumberCheck(this)
