package com.lanneto.doctor.utils

import com.blankj.utilcode.util.ConvertUtils

/**
 * Common dp sizes in px.
 */
object DP {
    val dp10: Int
        get() = ConvertUtils.dp2px(10f)
}
