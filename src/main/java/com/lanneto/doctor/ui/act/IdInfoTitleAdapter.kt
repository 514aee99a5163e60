/*
 * A vlayout section that reuses the shared item_zizhirenzheng_title layout and sets its title text
 * to the ID-document heading on each bind. ZiZhiTitleAdapter uses the same layout but does not
 * override the bind.
 */
package com.lanneto.doctor.ui.act

import android.widget.TextView
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

/**
 * 功能描述 : 身份证信息 title
 */
class IdInfoTitleAdapter(mActivity: ZiZhiRenZhengActivity, layoutHelper: LinearLayoutHelper, viewType: Int) : BmsgDelegateAdapter(mActivity, layoutHelper, R.layout.item_zizhirenzheng_title, 1, viewType) {

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
            holder.getView<TextView>(R.id.title).text = "证件信息"
    }
}
