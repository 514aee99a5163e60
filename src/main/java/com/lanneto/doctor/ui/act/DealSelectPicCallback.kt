/*
 * When a permission request completes, hands control back to ChatActivity.dealSelectPic.
 */
package com.lanneto.doctor.ui.act

class DealSelectPicCallback(private val activity:ChatActivity) : ChatActivity.PermissionCallback{
    override fun onPermissionComplete() {
        activity.dealSelectPic()
    }
}
