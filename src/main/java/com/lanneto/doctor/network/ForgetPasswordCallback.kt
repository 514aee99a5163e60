/*
 * Forwards a ForgetPasswordBean reply from Retrofit to the RequestManager callback, with failure
 * only for thrown errors or an empty body.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.ForgetPasswordBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 忘记密码
 */
class ForgetPasswordCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<ForgetPasswordBean>)
    : Callback<ForgetPasswordBean> {
    override fun onFailure(call: Call<ForgetPasswordBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<ForgetPasswordBean>, response: Response<ForgetPasswordBean>) {
        // Any parsed body is success here, whatever its code; the caller must check the status
        // itself.
        if (response.body() != null) {
            requestManagerCallback.requestSuccess(response.body()!!)
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
