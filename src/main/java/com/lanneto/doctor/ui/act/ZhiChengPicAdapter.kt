/*
 * Binds the picture grid of the qualification form at positions 0 to 5. Each of positions 0 to 4
 * registers its image view in the activity's matching zhiChengPicImg field. If that slot has a
 * URL, Glide loads the slot's local image into the view. Position 5 stays an invisible
 * placeholder. A tap on a cell copies that slot's zhiChengType into activity.currentZhiChengType
 * and then calls activity.selectPic.
 */
package com.lanneto.doctor.ui.act

import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter
import com.bumptech.glide.Glide

class ZhiChengPicAdapter(private val activity: ZiZhiRenZhengActivity, layoutHelper: GridLayoutHelper, viewType: Int) : BmsgDelegateAdapter(activity, layoutHelper, R.layout.item_zigerenzheng_addpic, 6, viewType) {
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        LogUtils.e("zhiChengPic:$position")
        val zhiChengPic = holder.getView<RelativeLayout>(R.id.zhiChengPic)
        // This is reset on every bind because holders are recycled. A holder that last showed
        // position 5 would otherwise stay invisible at another position.
        zhiChengPic.visibility = View.VISIBLE
        when (position) {
            // Positions 0 to 4 all follow the same pattern. For example, position 3 stores its
            // view in zhiChengPicImg3 and tests zhiChengPicUrl3.
            0 -> {
                activity.zhiChengPicImg0 = holder.getView(R.id.zhiChengPicImg)
                // The image loads only when the slot's zhiChengPicUrl is non-empty. The source
                // passed to Glide is the slot's zhiChengPicUrlLocal, converted with toString().
                if (!TextUtils.isEmpty(activity.zhiChengPicUrl0)) {
                    Glide.with(activity)
                            .load(activity.zhiChengPicUrlLocal0.toString())
                            .into(activity.zhiChengPicImg0!!)
                }
            }
            1 -> {
                activity.zhiChengPicImg1 = holder.getView(R.id.zhiChengPicImg)
                if (!TextUtils.isEmpty(activity.zhiChengPicUrl1)) {
                    Glide.with(activity)
                            .load(activity.zhiChengPicUrlLocal1.toString())
                            .into(activity.zhiChengPicImg1!!)
                }
            }
            2 -> {
                activity.zhiChengPicImg2 = holder.getView(R.id.zhiChengPicImg)
                if (!TextUtils.isEmpty(activity.zhiChengPicUrl2)) {
                    Glide.with(activity)
                            .load(activity.zhiChengPicUrlLocal2.toString())
                            .into(activity.zhiChengPicImg2!!)
                }
            }
            3 -> {
                activity.zhiChengPicImg3 = holder.getView(R.id.zhiChengPicImg)
                if (!TextUtils.isEmpty(activity.zhiChengPicUrl3)) {
                    Glide.with(activity)
                            .load(activity.zhiChengPicUrlLocal3.toString())
                            .into(activity.zhiChengPicImg3!!)
                }
            }
            4 -> {
                activity.zhiChengPicImg4 = holder.getView(R.id.zhiChengPicImg)
                if (!TextUtils.isEmpty(activity.zhiChengPicUrl4)) {
                    Glide.with(activity)
                            .load(activity.zhiChengPicUrlLocal4.toString())
                            .into(activity.zhiChengPicImg4!!)
                }
            }
            5 -> {
                // The last grid cell is kept as an invisible placeholder
                zhiChengPic.visibility = View.INVISIBLE
            }
        }
        zhiChengPic.setOnClickListener {
            // The listener captures the position of this bind. Position 5 has no branch, so a tap
            // there leaves currentZhiChengType as it was before selectPic is called.
            when (position) {
                0 -> {
                    activity.currentZhiChengType = activity.zhiChengType0
                }
                1 -> {
                    activity.currentZhiChengType = activity.zhiChengType1
                }
                2 -> {
                    activity.currentZhiChengType = activity.zhiChengType2
                }
                3 -> {
                    activity.currentZhiChengType = activity.zhiChengType3
                }
                4 -> {
                    activity.currentZhiChengType = activity.zhiChengType4
                }
            }
            activity.selectPic(activity.zhiChengType)
        }
    }
}
