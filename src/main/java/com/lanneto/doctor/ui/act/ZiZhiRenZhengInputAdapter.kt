/*
 * Binds the input row: sets its fixed title and feeds every change of the text field into the
 * activity through NameInputWatcher.
 */
package com.lanneto.doctor.ui.act

import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter
import android.widget.TextView

class ZiZhiRenZhengInputAdapter(private val activity: ZiZhiRenZhengActivity,
                                linearLayoutHelper: LinearLayoutHelper,
                                viewType:Int)
    :   BmsgDelegateAdapter(activity,linearLayoutHelper,R.layout.item_zizhirenzheng_input,1,viewType)
{
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val titleTV = holder.getView<TextView>(R.id.nameEditTitle)
        val inputET = holder.getView<TextView>(R.id.nameEdit)
        titleTV.text  = "擅长/主治"
        // The watcher writes into the activity's shanChang, so the entered value is read from the
        // activity rather than from this view.
        inputET.addTextChangedListener(NameInputWatcher(activity))
    }
}
