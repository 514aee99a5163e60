/*
 * Binds the description row, linking its input field to its count label through a
 * JianJieTextWatcher that also updates the activity.
 */
package com.lanneto.doctor.ui.act

import android.widget.TextView
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

class ZiZhiRenZhengJianJieAdapter(private val activity: ZiZhiRenZhengActivity,
                                  linearLayoutHelper: LinearLayoutHelper,
                                  viewType:Int)
    :   BmsgDelegateAdapter(activity,linearLayoutHelper,R.layout.item_zizhirenzheng_jianjie,1,viewType)
{
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val input = holder.getView<TextView>(R.id.descET)
        val text = holder.getView<TextView>(R.id.textNumber)
        // Both views come from one holder, so the label counts its own row's field; typing 12
        // characters shows "12 / 500".
        input.addTextChangedListener(JianJieTextWatcher(activity,text))
    }
}
