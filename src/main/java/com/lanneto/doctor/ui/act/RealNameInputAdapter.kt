package com.lanneto.doctor.ui.act

import android.text.TextUtils
import android.widget.TextView
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

/**
 * Name input cell. A value the user already typed wins over the server's name.
 */
class RealNameInputAdapter(private val activity: ZiZhiRenZhengActivity,layoutHelper: LinearLayoutHelper,viewType: Int) : BmsgDelegateAdapter(activity,layoutHelper,R.layout.item_zizhirenzheng_input,1,viewType) {
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val contentEdit = holder.getView<TextView>(R.id.nameEdit)
        // When realName is empty, the server value is shown instead. The watcher is attached
        // first, so the shown value also reaches realName. The one of an earlier bind, kept in
        // the tag, is removed first.
        (contentEdit.tag as? RealNameWatcher)?.let { contentEdit.removeTextChangedListener(it) }
        contentEdit.tag = RealNameWatcher(activity)
        contentEdit.addTextChangedListener(contentEdit.tag as RealNameWatcher)
        if (TextUtils.isEmpty(activity.realName)){
            contentEdit.text=activity.authBean!!.data.name.toString()
        }else{
            contentEdit.text=activity.realName
        }
    }
}
