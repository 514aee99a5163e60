/*
 * Forwards a ShouYiDetailBean Retrofit result to a RequestManagerCallback, using the body's own
 * code and data fields rather than the HTTP status to pick success or failure.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.ShouYiDetailBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShouYiDetailCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<ShouYiDetailBean>)
    : Callback<ShouYiDetailBean> {

    override fun onFailure(call: Call<ShouYiDetailBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<ShouYiDetailBean>, response: Response<ShouYiDetailBean>) {
        // Read once so the null check smart-casts bean in the branches that follow.
        val bean = response.body()
        when {
            bean == null -> requestManagerCallback.requestFailure("response bean is null")
            // Both parts are required: code 200 with null data, or data with another code, falls
            // through to the msg failure.
            bean.code == 200 && bean.data != null -> requestManagerCallback.requestSuccess(bean)
            else -> requestManagerCallback.requestFailure(bean.msg.toString())
        }
    }
}
