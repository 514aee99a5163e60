package com.lanneto.doctor.ui.act

import android.text.TextUtils
import android.widget.TextView
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

/**
 * Hospital input cell reusing the generic input layout; the title is overwritten on each bind.
 */
class ChuZhenDoctorInputAdapter(private val activity:ZiZhiRenZhengActivity,layoutHelper: LinearLayoutHelper,viewType: Int) : BmsgDelegateAdapter(activity,layoutHelper, R.layout.item_zizhirenzheng_input,1,viewType) {
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val nameEditTitle = holder.getView<TextView>(R.id.nameEditTitle)
        val contentEdit = holder.getView<TextView>(R.id.nameEdit)
        nameEditTitle.text = "出诊医院"
        // An empty local value falls back to the server's chuzhen_yiyuan; otherwise the user's
        // edit is redisplayed. The watcher is attached first, so the shown value reaches the field.
        contentEdit.addTextChangedListener(ChuZhenDoctorWatcher(activity))
        if (TextUtils.isEmpty(activity.chuZhenDoctor)){
            contentEdit.text=activity.authBean!!.data.chuzhen_yiyuan.toString()
        }else{
            contentEdit.text=activity.chuZhenDoctor.toString()
        }
    }
}
