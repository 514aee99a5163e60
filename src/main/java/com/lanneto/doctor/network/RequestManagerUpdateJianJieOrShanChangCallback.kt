/*
 * Forwards an UpdateJianJieOrShanChangBean reply to a RequestManagerCallback: onFailure passes the
 * throwable's text, and onResponse fails on a null body and otherwise passes the body untouched.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.UpdateJianJieOrShanChangBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerUpdateJianJieOrShanChangCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<UpdateJianJieOrShanChangBean>) : Callback<UpdateJianJieOrShanChangBean> {

    override fun onFailure(call: Call<UpdateJianJieOrShanChangBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<UpdateJianJieOrShanChangBean>, response: Response<UpdateJianJieOrShanChangBean>) {
        if (response.body() == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            // Nothing in the body is checked here, so a server-side error code still arrives
            // through requestSuccess.
            requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
