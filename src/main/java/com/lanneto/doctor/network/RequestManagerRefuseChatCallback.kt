/*
 * Reports the result of a request typed with SmsBean to a RequestManagerCallback: a thrown error
 * or missing body becomes requestFailure, and any present body becomes requestSuccess without
 * checking its fields.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.SmsBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerRefuseChatCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<SmsBean>) : Callback<SmsBean> {

    override fun onFailure(call: Call<SmsBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<SmsBean>, response: Response<SmsBean>) {
        if (response.body() == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
