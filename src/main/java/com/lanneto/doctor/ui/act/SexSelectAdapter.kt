/*
 * Binds the sex row, where the sexMale and sexFeMale TextViews act as a two-way choice. A tap
 * writes the choice to activity.isSexFemale and swaps the left drawables, so the tapped view shows
 * ic_check and the other shows ic_nocheck.
 */
package com.lanneto.doctor.ui.act

import android.widget.TextView
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

class SexSelectAdapter(private val activity: ZiZhiRenZhengActivity,layoutHelper: LinearLayoutHelper,viewType: Int) : BmsgDelegateAdapter(activity,layoutHelper,R.layout.item_zizhirenzheng_sex,1,viewType) {
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val sexMale = holder.getView<TextView>(R.id.sexMale)
        val sexFemale = holder.getView<TextView>(R.id.sexFeMale)
        sexMale.setOnClickListener {
            activity.isSexFemale = false
            // The first argument is the left drawable, and 0 for top, right and bottom leaves
            // those sides empty. Both views are set on every tap, so exactly one is marked
            // afterwards.
            sexMale.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_check,0,0,0)
            sexFemale.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_nocheck,0,0,0)
        }
        sexFemale.setOnClickListener {
            activity.isSexFemale = true
            sexFemale.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_check,0,0,0)
            sexMale.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_nocheck,0,0,0)
        }
    }
}
