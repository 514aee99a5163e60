/*
 * Logs how an IM SDK logout ended, including the code and description on error. Nothing else
 * changes.
 */
package com.lanneto.doctor.ui.act

import com.blankj.utilcode.util.LogUtils
import com.tencent.imsdk.v2.V2TIMCallback

class LogoutCallback : V2TIMCallback {
    override fun onSuccess() {
        LogUtils.e("logout success")
    }

    override fun onError(code: Int, desc: String?) {
        LogUtils.e("logout error code:$code,desc:$desc")
    }

}
