/*
 * Forwards an SmsBean Retrofit result to a RequestManagerCallback, logging the body at error level
 * and passing any non-null body to requestSuccess without reading its fields.
 */
package com.lanneto.doctor.network

import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.bean.SmsBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetSmsForLoginAfterCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<SmsBean>)
    : Callback<SmsBean> {

    override fun onFailure(call: Call<SmsBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<SmsBean>, response: Response<SmsBean>) {
        // Logged ahead of the null check, so an empty body appears as the text null.
        LogUtils.e(response.body().toString())
        when {
            // Non-2xx replies reach this branch because Retrofit leaves body() null for them; the
            // HTTP status and reason phrase are added.
            response.body() == null -> requestManagerCallback.requestFailure("response bean is null , code is : " + response.code() + ", message : " + response.message())
            else -> requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
