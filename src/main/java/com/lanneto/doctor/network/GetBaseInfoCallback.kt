/*
 * Routes the Retrofit result of a BaseInfoBean request to a RequestManagerCallback, reporting
 * transport errors and a missing body as failure text and handing the body to requestSuccess only
 * after RequestManager.loginTokenIsEffective approves the status.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.BaseInfoBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetBaseInfoCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<BaseInfoBean>)
    : Callback<BaseInfoBean> {

    override fun onFailure(call: Call<BaseInfoBean>, t: Throwable) {
        // Reached on network errors or request exceptions; the text is the exception class name
        // plus its message.
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<BaseInfoBean>, response: Response<BaseInfoBean>) {
        // No callback is made when the login token is not effective
        when {
            response.body() == null -> requestManagerCallback.requestFailure("response bean is null")
            // Only the HTTP status code decides this branch; the body's contents are not
            // inspected.
            RequestManager.loginTokenIsEffective(response.code()) -> requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
