/*
 * Converts Retrofit's result for a PublicVoiceMessageBean request into a single requestSuccess or
 * requestFailure call on the RequestManager callback.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.PublicVoiceMessageBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 删除语音短信
 */
class DeleteVoiceMessageCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<PublicVoiceMessageBean>
) : Callback<PublicVoiceMessageBean> {
    /**
     * Reached on transport or deserialization errors, before any envelope exists to check.
     */
    override fun onFailure(call: Call<PublicVoiceMessageBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<PublicVoiceMessageBean>, response: Response<PublicVoiceMessageBean>) {
        val bean = response.body()
        if (bean != null) {
            // The server's code and data decide the outcome; a non-200 code passes msg to
            // requestFailure.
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
