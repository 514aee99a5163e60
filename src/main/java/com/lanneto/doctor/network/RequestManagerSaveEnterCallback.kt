/*
 * Handles a reply parsed as VoiceListBean with the same rule as the voice list callback: success
 * needs a body, a code of 200 and non-null data.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.VoiceListBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerSaveEnterCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<VoiceListBean>) : Callback<VoiceListBean> {

    override fun onFailure(call: Call<VoiceListBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<VoiceListBean>, response: Response<VoiceListBean>) {
        val bean = response.body()
        if (bean == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            // For example, code 200 with data absent still sends the msg text to requestFailure.
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(bean)
            } else {
                requestManagerCallback.requestFailure("${bean.msg}")
            }
        }
    }
}
