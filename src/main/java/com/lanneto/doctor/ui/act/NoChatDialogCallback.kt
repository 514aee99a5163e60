/*
 * Handles an SmsBean answer for ChatActivity. A failure, or a code other than 200, shows the
 * message as a toast and keeps the page open. Code 200 finishes the activity.
 */
package com.lanneto.doctor.ui.act

import com.lanneto.doctor.bean.SmsBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils

class NoChatDialogCallback(private val activity: ChatActivity) :
    RequestManager.RequestManagerCallback<SmsBean> {
    override fun requestFailure(errorMsg: String) {
        super.requestFailure(errorMsg)
        BuguToastUtils.showShort(errorMsg)
    }

    override fun requestSuccess(t: SmsBean) {
        super.requestSuccess(t)
        if (t.code != 200) {
            BuguToastUtils.showShort(t.msg.toString())
        } else {
            activity.finish()
        }
    }
}
