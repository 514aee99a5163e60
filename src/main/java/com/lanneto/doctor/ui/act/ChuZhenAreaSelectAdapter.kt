/*
 * Binds the clinic-area row of the ZiZhiRenZhengActivity form. On every bind it stores the row's
 * chuZhenArea view in activity.chuZhenArea, so the activity holds the view from the latest bind. A
 * tap on the surrounding chuZhenAreaRl hides the soft keyboard of the activity's window and then
 * calls activity.showAreaSelect().
 */
package com.lanneto.doctor.ui.act

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

class ChuZhenAreaSelectAdapter(private val activity: ZiZhiRenZhengActivity,layoutHelper: LinearLayoutHelper,viewType: Int) : BmsgDelegateAdapter(activity, layoutHelper, R.layout.item_zizhirenzheng_select, 1, viewType) {
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val chuZhenAreaRl = holder.getView<RelativeLayout>(R.id.chuZhenAreaRl)
        activity.chuZhenArea = holder.getView(R.id.chuZhenArea)
        chuZhenAreaRl.setOnClickListener {
            // Close the keyboard before the picker opens
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
            activity.showAreaSelect()
        }
    }
}
