/*
 * Routes the outcome of an UpdatePasswordBean request to a RequestManagerCallback, with failure
 * reported either as the throwable's text or as the fixed null-body message.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.UpdatePasswordBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerUpdatePasswordCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<UpdatePasswordBean>) : Callback<UpdatePasswordBean> {

    override fun onFailure(call: Call<UpdatePasswordBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<UpdatePasswordBean>, response: Response<UpdatePasswordBean>) {
        if (response.body() == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            // Any non-null body counts as success; its own status fields are not examined here.
            requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
