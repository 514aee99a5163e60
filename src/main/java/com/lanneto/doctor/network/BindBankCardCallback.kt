/*
 * Forwards a BindCardBean reply from Retrofit to the RequestManager callback, failing only on
 * transport errors or an empty body.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.BindCardBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 绑定银行卡
 */
class BindBankCardCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<BindCardBean>
) : Callback<BindCardBean> {
    override fun onFailure(call: Call<BindCardBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<BindCardBean>, response: Response<BindCardBean>) {
        // Any parsed body goes to requestSuccess unchecked, server error envelopes included, so
        // the caller must read its status.
        if (response.body() != null) {
            requestManagerCallback.requestSuccess(response.body()!!)
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
