/*
 * Forwards an AskAnswerBean reply from Retrofit to the RequestManager callback without checking
 * its status code.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.AskAnswerBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetAskAnswerListCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<AskAnswerBean>
) : Callback<AskAnswerBean> {
    override fun onFailure(call: Call<AskAnswerBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    /**
     * Non-2xx replies have a null body under Retrofit and end in the fixed failure message; any
     * parsed body succeeds.
     */
    override fun onResponse(call: Call<AskAnswerBean>, response: Response<AskAnswerBean>) {
        if (response.body() != null) {
            requestManagerCallback.requestSuccess(response.body()!!)
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
