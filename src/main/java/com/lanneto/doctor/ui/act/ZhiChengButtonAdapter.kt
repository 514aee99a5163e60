/*
 * Binds a button row whose click calls addBaseInfo() on the ZiZhiRenZhengActivity given to the
 * constructor.
 */
package com.lanneto.doctor.ui.act

import android.widget.Button
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

class ZhiChengButtonAdapter(context: ZiZhiRenZhengActivity, layoutHelper: LinearLayoutHelper, viewType: Int) : BmsgDelegateAdapter(context, layoutHelper, R.layout.item_zizhirenzheng_button, 1, viewType) {
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val button = holder.getView<Button>(R.id.button)
        button.setOnClickListener {
            activity.addBaseInfo()
        }
    }

    /**
     * A property is needed because the click listener reads activity inside a member function, and
     * a plain constructor parameter is visible only in initializers.
     */
    val activity = context
}
