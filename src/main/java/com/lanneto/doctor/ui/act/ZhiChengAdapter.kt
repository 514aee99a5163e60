/*
 * Binds the title selector row. It publishes its TextView to the activity, pre-fills the saved
 * title name and id from authBean, and starts the title fetch when tapped.
 */
package com.lanneto.doctor.ui.act

import android.text.TextUtils
import android.widget.TextView
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

/**
 * 功能描述 : 选择职称 tv，职称为下拉选项
 */
class ZhiChengAdapter(private val activity: ZiZhiRenZhengActivity, layoutHelper: LinearLayoutHelper, viewType: Int) : BmsgDelegateAdapter(activity, layoutHelper, R.layout.item_zigerenzheng_zhicheng, 1, viewType) {

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        activity.selectZhiCheng = holder.getView<TextView>(R.id.selectZhiCheng)
        // authBean must be set before binding, as GetAuthInfoCallback does before calling
        // initRecyclerView; otherwise this line throws.
        val authBean = activity.authBean!!
        if (!TextUtils.isEmpty("${authBean.data.zhicheng_name}")) {
            activity.selectZhiCheng.text = "${authBean.data.zhicheng_name}"
        }
        //默认选中已保存的职称
        activity.selectZhiChengId = "${authBean.data.zhichengid}"
        activity.selectZhiCheng.setOnClickListener { activity.getZhiCheng() }
    }
}
