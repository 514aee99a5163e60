/*
 * Mirrors the edited text into the activity's jianJie field and shows its character count over 500
 * in the given TextView.
 */
package com.lanneto.doctor.ui.act

import android.text.Editable
import android.widget.TextView
import com.lanneto.doctor.custome_interface.BuguTextWatcher

class JianJieTextWatcher(private val activity: ZiZhiRenZhengActivity,private val textNumber:TextView) : BuguTextWatcher()
{
    override fun afterTextChanged(s: Editable?)
    {
        activity.jianJie = s?.toString()
        textNumber.text = "${s?.toString()?.length} / 500"

    }
}
