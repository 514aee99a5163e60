/*
 * Copies the field's text into activity.chuZhenKeShi after each change; a null Editable stores
 * null.
 */
package com.lanneto.doctor.ui.act

import android.text.Editable
import com.lanneto.doctor.custome_interface.BuguTextWatcher

class ChuZhenKeShiWatcher(private val activity: ZiZhiRenZhengActivity) : BuguTextWatcher() {
    override fun afterTextChanged(s: Editable?) {
        activity.chuZhenKeShi = s?.toString()
    }
}
