/*
 * Forwards a ChangePhoneBean reply from Retrofit to the RequestManager callback; only a thrown
 * error or a null body counts as failure.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.ChangePhoneBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 换手机号
 */
class ChangePhoneCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<ChangePhoneBean>
) : Callback<ChangePhoneBean> {
    override fun onFailure(call: Call<ChangePhoneBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<ChangePhoneBean>, response: Response<ChangePhoneBean>) {
        // The body's own status is not checked here, so callers of requestSuccess must inspect it.
        if (response.body() != null) {
            requestManagerCallback.requestSuccess(response.body()!!)
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
