/*
 * Maps Retrofit's result for an ApplyOpenTuWenOrTellBean request onto the RequestManager callback,
 * reporting each outcome as exactly one success or failure.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.ApplyOpenTuWenOrTellBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 申请开通图文/电话 接口
 */
class ApplyOpenTuWenOrTellCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<ApplyOpenTuWenOrTellBean>)
    : Callback<ApplyOpenTuWenOrTellBean> {
    override fun onFailure(call: Call<ApplyOpenTuWenOrTellBean>, t: Throwable) {
        // Network or conversion errors reach onFailure; the throwable's toString() becomes the
        // failure text.
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<ApplyOpenTuWenOrTellBean>, response: Response<ApplyOpenTuWenOrTellBean>) {
        val bean = response.body()
        if (bean != null) {
            // Success requires code 200 and non-null data, so code 500 or missing data goes to
            // requestFailure with msg.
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
