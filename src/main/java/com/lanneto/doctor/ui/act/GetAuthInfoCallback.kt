/*
 * Receives the saved auth info for ZiZhiRenZhengActivity. On success it stores the info on the
 * activity before building the list, so adapters that read authBean find it set. On failure it
 * only shows a toast.
 */
package com.lanneto.doctor.ui.act

import com.lanneto.doctor.bean.AuthBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils

/**
 * 功能描述 : 获取认证信息，为页面赋值
 */
class GetAuthInfoCallback(private val activity: ZiZhiRenZhengActivity) : RequestManager.RequestManagerCallback<AuthBean> {
    override fun requestFailure(errorMsg: String) {
        super.requestFailure(errorMsg)
        BuguToastUtils.showShort("登录失败，请重新登录:$errorMsg")
    }

    override fun requestSuccess(t: AuthBean) {
        super.requestSuccess(t)
        activity.authBean = t
        activity.initRecyclerView()
    }
}
