/*
 * Sizes a received chat picture once Glide has loaded its bitmap. The width is scaled to the
 * adapter's usable width, clamped between minWidth and maxWidth, and the height then follows the
 * bitmap's aspect ratio. The holder must be a ChatReceivePicViewHolder, or the cast fails.
 */
package com.lanneto.doctor.ui.act

import android.graphics.Bitmap
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ReceivePicTarget (private val holder:ChatActivity.ChatViewHolder,private val adapter:ChatActivity.ChatAdapter) :
    SimpleTarget<Bitmap>() {
    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?
    ) {
        val layoutParams = (holder as ChatActivity.ChatReceivePicViewHolder)
            .receivePic.layoutParams
        // Scales by the share of the screen the bitmap would fill. A 540 px bitmap on a 1080 px
        // screen with canUseWidth 600 gives 540 / 1080 * 600 = 300.
        layoutParams.width =
            (resource.width.toFloat() / ScreenUtils.getAppScreenWidth() * adapter.canUseWidth).toInt()
        layoutParams.width =
            if (layoutParams.width > adapter.maxWidth) {
                adapter.maxWidth
            } else {
                if (layoutParams.width < adapter.minWidth) {
                    adapter.minWidth
                } else {
                    layoutParams.width
                }
            }
        // Height comes from the clamped width, so the ratio is kept. Width 300 for a 540x720
        // bitmap gives 300 * 720 / 540 = 400.
        layoutParams.height =
            layoutParams.width * resource.height / resource.width
        holder.receivePic.layoutParams =
            layoutParams
        holder.receivePic.setImageBitmap(
            resource
        )
    }

}
