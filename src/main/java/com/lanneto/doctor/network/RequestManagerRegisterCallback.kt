/*
 * Converts a RegisterBean reply into one RequestManagerCallback call; success depends only on a
 * body being present, so any code or message the server puts inside it is left for the receiver to
 * interpret.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.RegisterBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerRegisterCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<RegisterBean>) : Callback<RegisterBean> {

    override fun onFailure(call: Call<RegisterBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<RegisterBean>, response: Response<RegisterBean>) {
        if (response.body() == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
