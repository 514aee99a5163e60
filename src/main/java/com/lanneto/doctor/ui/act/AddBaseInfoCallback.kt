/*
 * Handles the reply to the base-info submit from ZiZhiRenZhengActivity. Both paths dismiss the
 * loading indicator first. A code-200 reply with data opens RegisterResultActivity with
 * registerResultStatus 4, then calls finishAllActivity. Any other reply is routed into
 * requestFailure, which logs it and shows a toast.
 */
package com.lanneto.doctor.ui.act

import android.content.Intent
import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.bean.PutBaseInfoBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.finishAllActivity

/**
 * 功能描述 : 添加基本信息回调
 */
class AddBaseInfoCallback(private val activity: ZiZhiRenZhengActivity) : RequestManager.RequestManagerCallback<PutBaseInfoBean> {
    override fun requestFailure(errorMsg: String) {
        super.requestFailure(errorMsg)
        LogUtils.e(errorMsg)
        activity.dismissLoading()
        BuguToastUtils.showShort("失败$errorMsg")
    }

    override fun requestSuccess(t: PutBaseInfoBean) {
        super.requestSuccess(t)
        activity.dismissLoading()
        // Both checks must pass: a 200 reply with null data still counts as a failure, and its msg
        // becomes the toast text.
        if (t.code == 200 && t.data != null) {
            val intent = Intent(activity, RegisterResultActivity::class.java)
            intent.putExtra("registerResultStatus", 4)
            activity.startActivity(intent)
            finishAllActivity()
        } else {
            requestFailure(t.msg)
        }
    }
}
