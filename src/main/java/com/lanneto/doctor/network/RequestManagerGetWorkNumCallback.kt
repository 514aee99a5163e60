/*
 * Relays the outcome of a WorkNumBean request to a RequestManagerCallback with a three-way split:
 * missing body, server-reported error, or success with data.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.WorkNumBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerGetWorkNumCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<WorkNumBean>) : Callback<WorkNumBean> {

    /**
     * Covers connection, timeout and conversion errors; Throwable.toString joins the exception
     * class name and its message.
     */
    override fun onFailure(call: Call<WorkNumBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<WorkNumBean>, response: Response<WorkNumBean>) {
        val bean = response.body()
        if (bean == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(bean)
            } else {
                requestManagerCallback.requestFailure("${bean.msg}")
            }
        }
    }
}
