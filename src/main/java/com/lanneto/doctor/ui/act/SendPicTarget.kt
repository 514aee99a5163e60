/*
 * Sizes a sent chat picture once Glide has loaded its bitmap. The width is scaled to the adapter's
 * usable width and clamped to its limits, and the height keeps the bitmap's ratio. The holder must
 * be a ChatSendPicViewHolder.
 */
package com.lanneto.doctor.ui.act

import android.graphics.Bitmap
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class SendPicTarget(private val holder:ChatActivity.ChatViewHolder,private val adapter:ChatActivity.ChatAdapter) :
    SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val layoutParams = (holder as ChatActivity.ChatSendPicViewHolder).sendPic.layoutParams
        // Example: a 2000 px bitmap on a 1080 px screen with canUseWidth 600 gives 1111. The next
        // step cuts that down to maxWidth whenever maxWidth is smaller.
        layoutParams.width =
            (resource.width.toFloat() / ScreenUtils.getAppScreenWidth() * adapter.canUseWidth).toInt()
        layoutParams.width = if (layoutParams.width > adapter.maxWidth) {
            adapter.maxWidth
        } else {
            if (layoutParams.width < adapter.minWidth) {
                adapter.minWidth
            } else {
                layoutParams.width
            }
        }
        // Integer math on the clamped width. Width 300 for a 600x400 bitmap gives 300 * 400 / 600
        // = 200.
        layoutParams.height =
            layoutParams.width * resource.height / resource.width
        holder.sendPic.layoutParams = layoutParams
        holder.sendPic.setImageBitmap(resource)
    }

}
