/*
 * Passes a Retrofit result for WriteAnswerBean on to a RequestManager callback. A thrown error
 * becomes its text, and a missing body becomes a failure.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.WriteAnswerBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WriteAnswerCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<WriteAnswerBean>) :
    Callback<WriteAnswerBean> {
    override fun onFailure(call: Call<WriteAnswerBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<WriteAnswerBean>, response: Response<WriteAnswerBean>) {
        // The business code inside the body is not looked at. The caller of requestSuccess has to
        // check it.
        if (response.body() != null) {
            requestManagerCallback.requestSuccess(response.body()!!)
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
