package com.lanneto.doctor.ui.act

import android.text.TextUtils
import android.widget.TextView
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

/**
 * Department input cell reusing the generic input layout with its own title.
 */
class ChuZhenKeShiInputAdapter(private val activity:ZiZhiRenZhengActivity,layoutHelper: LinearLayoutHelper,viewType: Int) : BmsgDelegateAdapter(activity,layoutHelper, R.layout.item_zizhirenzheng_input,1,viewType) {
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val contentEdit = holder.getView<TextView>(R.id.nameEdit)
        val nameEditTitle = holder.getView<TextView>(R.id.nameEditTitle)
        nameEditTitle.text = "出诊科室"
        // An empty local value falls back to the server's yiyuan_keshi; otherwise the user's edit
        // is redisplayed. The watcher is attached first, so the shown value reaches the field.
        contentEdit.addTextChangedListener(ChuZhenKeShiWatcher(activity))
        if (TextUtils.isEmpty(activity.chuZhenKeShi)){
            contentEdit.text=activity.authBean!!.data.yiyuan_keshi.toString()
        }else{
            contentEdit.text=activity.chuZhenKeShi.toString()
        }
    }
}
