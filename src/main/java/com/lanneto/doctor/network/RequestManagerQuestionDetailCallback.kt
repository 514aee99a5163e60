/*
 * Delivers a QuestionDetailBean reply to a RequestManagerCallback, but only after
 * RequestManager.loginTokenIsEffective accepts the HTTP status code.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.QuestionDetailBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerQuestionDetailCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<QuestionDetailBean>) : Callback<QuestionDetailBean> {

    override fun onFailure(call: Call<QuestionDetailBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<QuestionDetailBean>, response: Response<QuestionDetailBean>) {
        if (response.body() == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            // When loginTokenIsEffective returns false, this method calls neither requestSuccess
            // nor requestFailure, so the receiver gets nothing from this callback for that reply.
            if (RequestManager.loginTokenIsEffective(response.code())) {
                requestManagerCallback.requestSuccess(response.body()!!)
            }
        }
    }
}
