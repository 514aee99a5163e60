/*
 * Delivers a LoginBean reply to a RequestManagerCallback, logging the raw body first and, when it
 * is missing, putting the HTTP status code and message into the failure text.
 */
package com.lanneto.doctor.network

import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.bean.LoginBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerLoginCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<LoginBean>) : Callback<LoginBean> {

    override fun onFailure(call: Call<LoginBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<LoginBean>, response: Response<LoginBean>) {
        LogUtils.e("${response.body()}")
        if (response.body() == null) {
            // For example, a 401 reply with reason Unauthorized has no parsed body and yields a
            // failure text containing both 401 and Unauthorized.
            requestManagerCallback.requestFailure("response bean is null , code is : ${response.code()}, message : ${response.message()}")
        } else {
            requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
