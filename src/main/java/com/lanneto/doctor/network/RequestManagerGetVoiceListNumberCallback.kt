/*
 * Wraps a RequestManagerCallback for VoiceListNumberBean; a reply is accepted only when a body
 * exists, its code field equals 200 and its data field is set.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.VoiceListNumberBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerGetVoiceListNumberCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<VoiceListNumberBean>) : Callback<VoiceListNumberBean> {

    override fun onFailure(call: Call<VoiceListNumberBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<VoiceListNumberBean>, response: Response<VoiceListNumberBean>) {
        val bean = response.body()
        if (bean == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(bean)
            } else {
                // The msg field goes through a string template, so a null msg would be passed on
                // as the text "null".
                requestManagerCallback.requestFailure("${bean.msg}")
            }
        }
    }
}
