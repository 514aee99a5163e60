/*
 * Routes the Retrofit result of an AuthBean request to a RequestManagerCallback, reporting
 * transport errors and a missing body as failure text and handing the body to requestSuccess only
 * after RequestManager.loginTokenIsEffective approves the status.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.AuthBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetAuthInfoCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<AuthBean>)
    : Callback<AuthBean> {

    override fun onFailure(call: Call<AuthBean>, t: Throwable) {
        // Retrofit calls this on network errors or request exceptions; t.toString() gives the
        // exception class name and its message.
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<AuthBean>, response: Response<AuthBean>) {
        // No callback is made when the login token is not effective
        when {
            response.body() == null -> requestManagerCallback.requestFailure("response bean is null")
            // The token check sees only the HTTP status code and never a field of the body.
            RequestManager.loginTokenIsEffective(response.code()) -> requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
