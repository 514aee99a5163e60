package com.lanneto.doctor.utils

import android.text.TextUtils
import android.widget.Toast
import com.blankj.utilcode.util.Utils

/**
 * Toasts with the application context. Null or empty messages show nothing.
 */
object BuguToastUtils {
    fun showShort(msg: CharSequence?) {
        show(msg, Toast.LENGTH_SHORT)
    }

    fun showLong(msg: CharSequence?) {
        show(msg, Toast.LENGTH_LONG)
    }

    private fun show(msg: CharSequence?, duration: Int) {
        if (TextUtils.isEmpty(msg)) return
        Toast.makeText(Utils.getApp(), msg, duration).show()
    }
}
