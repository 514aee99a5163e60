/*
 * Completes a logout request whose body type is Any?, so no fields are checked: any non-null
 * parsed body, whatever its shape, goes to requestSuccess, and an absent body to requestFailure.
 */
package com.lanneto.doctor.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerLogoutCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<Any?>) : Callback<Any?> {

    override fun onFailure(call: Call<Any?>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.body() == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
