/*
 * Handles the answer to a ChatActivity request that returns a MyShouYiBean. The dialog passed in
 * is dismissed on both failure and success. On any delivered bean, the chat list is cleared, the
 * badge is updated and details are fetched again through getDetailData. If the code is not 200,
 * msg is shown as a toast first, but the reload still runs.
 */
package com.lanneto.doctor.ui.act

import com.afollestad.materialdialogs.MaterialDialog
import com.lanneto.doctor.bean.MyShouYiBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BadgeUtils
import com.lanneto.doctor.utils.BuguToastUtils

class AgreeStartChatCallback(private val yinsiDialog: MaterialDialog, private val activity: ChatActivity) :
    RequestManager.RequestManagerCallback<MyShouYiBean> {
    override fun requestFailure(errorMsg: String) {
        super.requestFailure(errorMsg)
        BuguToastUtils.showShort(errorMsg)
        yinsiDialog.dismiss()
    }

    override fun requestSuccess(t: MyShouYiBean) {
        super.requestSuccess(t)
        yinsiDialog.dismiss()
        if (t.code != 200) {
            BuguToastUtils.showShort(t.msg.toString())
        }
        activity.chatList.clear()
        BadgeUtils.updateBadge(activity)
        activity.getDetailData()
    }

}
