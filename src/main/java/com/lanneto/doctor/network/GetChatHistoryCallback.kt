/*
 * Forwards a ChatHistoryBean Retrofit result to a RequestManagerCallback, judging success by the
 * body's own code and data fields rather than by the HTTP status.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.ChatHistoryBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetChatHistoryCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<ChatHistoryBean>)
    : Callback<ChatHistoryBean> {

    override fun onFailure(call: Call<ChatHistoryBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<ChatHistoryBean>, response: Response<ChatHistoryBean>) {
        // Read once so the null check smart-casts bean for the branches below.
        val bean = response.body()
        when {
            bean == null -> requestManagerCallback.requestFailure("response bean is null")
            // Both conditions must hold: code 200 with null data, or data with code 500, falls
            // through to the msg failure.
            bean.code == 200 && bean.data != null -> requestManagerCallback.requestSuccess(bean)
            else -> requestManagerCallback.requestFailure(bean.msg.toString())
        }
    }
}
