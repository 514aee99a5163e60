/*
 * Copies each edit into the activity's shanChang, storing an empty string instead of null.
 */
package com.lanneto.doctor.ui.act

import android.text.Editable
import com.lanneto.doctor.custome_interface.BuguTextWatcher

class NameInputWatcher(private val activity: ZiZhiRenZhengActivity) : BuguTextWatcher()
{
    override fun afterTextChanged(s: Editable?)
    {
        activity.shanChang = s?.toString() ?: ""
    }
}
