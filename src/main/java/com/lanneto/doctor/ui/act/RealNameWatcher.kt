/*
 * Mirrors each text change into activity.realName, storing null when the Editable is null.
 */
package com.lanneto.doctor.ui.act

import android.text.Editable
import com.lanneto.doctor.custome_interface.BuguTextWatcher

class RealNameWatcher(private val activity: ZiZhiRenZhengActivity) : BuguTextWatcher() {
    override fun afterTextChanged(s: Editable?) {
        activity.realName = s?.toString()
    }
}
