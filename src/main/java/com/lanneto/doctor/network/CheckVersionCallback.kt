/*
 * Bridges Retrofit's Callback for a CheckVersionBean request to the RequestManager callback,
 * passing the whole envelope on success.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.CheckVersionBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckVersionCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<CheckVersionBean>)
    : Callback<CheckVersionBean> {
    /**
     * Failure text is t.toString(), so the listener receives the exception class name and message.
     */
    override fun onFailure(call: Call<CheckVersionBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<CheckVersionBean>, response: Response<CheckVersionBean>) {
        val bean = response.body()
        if (bean != null) {
            // Success needs code 200 plus non-null data; otherwise msg becomes the failure text.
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
