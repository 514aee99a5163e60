/*
 * Binds the qualification certificate row. The typed certificate number is mirrored into the
 * activity's ziGeBianHaoText. The photo box exposes its ImageView to the activity and opens
 * picture selection with the certificate type.
 */
package com.lanneto.doctor.ui.act

import android.text.Editable
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.BuguTextWatcher
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

/**
 * 功能描述 : 填写资格证书编号，然后展示要上传图片的框
 */
class ZiGePhotoAdapter(private val activity: ZiZhiRenZhengActivity, layoutHelper: LinearLayoutHelper, viewType: Int) : BmsgDelegateAdapter(activity, layoutHelper, R.layout.item_zizhirenzheng_bianhao, 1, viewType) {
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val ziGePic = holder.getView<RelativeLayout>(R.id.ziGePic)

        //执业证书编号輸入框
        holder.getView<EditText>(R.id.ziGeBianHao).addTextChangedListener(object : BuguTextWatcher() {
            // Stores the whole current text on every change, so the field holds the latest value;
            // a null editable stores null.
            override fun afterTextChanged(s: Editable?) {
                activity.ziGeBianHaoText = s?.toString()
            }
        })
        activity.ziGePicImg = holder.getView<ImageView>(R.id.ziGePicImg)

        //点击事件
        ziGePic.setOnClickListener { activity.selectPic(activity.ziGeZhengType) }
    }

}
