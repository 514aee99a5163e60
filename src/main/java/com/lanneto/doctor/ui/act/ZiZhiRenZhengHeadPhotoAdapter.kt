/*
 * Binds the single head-photo row of the vlayout list. It hands the row's image view to the
 * activity and makes the row start picture selection.
 */
package com.lanneto.doctor.ui.act

import android.widget.RelativeLayout
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

class ZiZhiRenZhengHeadPhotoAdapter(private val activity: ZiZhiRenZhengActivity,
                                    linearLayoutHelper: LinearLayoutHelper,
                                    viewType:Int)
    :   BmsgDelegateAdapter(activity,linearLayoutHelper,R.layout.item_zizhirenzheng_headphoto,1,viewType)
{
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val headPicRL = holder.getView<RelativeLayout>(R.id.headPic)
        // Kept on the activity so the upload callback can later load the chosen picture into this
        // view.
        activity.headPicImg = holder.getView(R.id.headPicImg)
        headPicRL.setOnClickListener {
            // headPhotoType is the value the upload callback matches to route the result into
            // headPicUrl.
            activity.selectPic(activity.headPhotoType)
        }

    }
}
