/*
 * Adapts a Retrofit callback for VoiceListBean into the app's RequestManagerCallback, where HTTP
 * success alone is not enough and the body's own code and data fields decide the outcome.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.VoiceListBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerGetVoiceListCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<VoiceListBean>) : Callback<VoiceListBean> {

    override fun onFailure(call: Call<VoiceListBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<VoiceListBean>, response: Response<VoiceListBean>) {
        // Retrofit leaves the body null for non-2xx HTTP replies, so a 404 also lands in the
        // "response bean is null" branch.
        val bean = response.body()
        if (bean == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(bean)
            } else {
                requestManagerCallback.requestFailure("${bean.msg}")
            }
        }
    }
}
