/*
 * Wraps a RequestManagerCallback for SmsBean replies; network errors and missing bodies fail, and
 * every present body is passed on whole.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.SmsBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerSendSmsCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<SmsBean>) : Callback<SmsBean> {

    override fun onFailure(call: Call<SmsBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<SmsBean>, response: Response<SmsBean>) {
        // Includes non-2xx replies, since Retrofit parses no body for them.
        if (response.body() == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
