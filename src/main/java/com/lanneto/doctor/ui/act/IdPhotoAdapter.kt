/*
 * Binds the ID-card photo row. It hands the front and back ImageViews to the activity so that
 * picked images can be shown there. Each box, when tapped, asks the activity to select a picture
 * using its own type constant.
 */
package com.lanneto.doctor.ui.act

import android.widget.ImageView
import android.widget.RelativeLayout
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

/**
 * 功能描述 : 身份证照片
 */
class IdPhotoAdapter(private val activity: ZiZhiRenZhengActivity, layoutHelper: LinearLayoutHelper, viewType: Int) : BmsgDelegateAdapter(activity, layoutHelper, R.layout.item_zizhirenzheng_id, 1, viewType) {

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        //身份证正面
        val idZ = holder.getView<RelativeLayout>(R.id.idZ)
        val idF = holder.getView<RelativeLayout>(R.id.idF)
        // These references are reassigned on every bind, so the activity keeps the views from the
        // most recent bind.
        activity.idZImg = holder.getView<ImageView>(R.id.idZImg)
        activity.idFImg = holder.getView<ImageView>(R.id.idFImg)
        //点击事件
        idZ.setOnClickListener {
            activity.selectPic(activity.idZType)
        }

        //身份证反面
        idF.setOnClickListener {
            activity.selectPic(activity.idFType)
        }
    }
}
