/*
 * Bridges Retrofit's Callback for a CheckOldMobileBean request to the RequestManager callback, so
 * each reply ends in one success or failure call.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.CheckOldMobileBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 校验旧手机号
 */
class CheckOldMobileCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<CheckOldMobileBean>
) : Callback<CheckOldMobileBean> {
    override fun onFailure(call: Call<CheckOldMobileBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<CheckOldMobileBean>, response: Response<CheckOldMobileBean>) {
        val bean = response.body()
        // A null body means a non-2xx status or an empty 204/205 reply, and it gets a fixed
        // message.
        if (bean != null) {
            // Code must be 200 and data present before success.
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(bean)
            } else {
                requestManagerCallback.requestFailure(bean.msg.toString())
            }
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
