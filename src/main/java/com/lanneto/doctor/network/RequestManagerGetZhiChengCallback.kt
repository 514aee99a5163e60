/*
 * Passes a ZhiChengBean reply to a RequestManagerCallback; unlike the code-checking callbacks, any
 * non-null body counts as success, so server error codes inside it reach requestSuccess and are
 * left to the receiver.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.ZhiChengBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerGetZhiChengCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<ZhiChengBean>) : Callback<ZhiChengBean> {

    override fun onFailure(call: Call<ZhiChengBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<ZhiChengBean>, response: Response<ZhiChengBean>) {
        if (response.body() == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
