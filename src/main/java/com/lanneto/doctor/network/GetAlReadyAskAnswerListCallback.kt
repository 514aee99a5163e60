/*
 * Forwards an AlreadyAskAnswerBean reply from Retrofit to the RequestManager callback; only thrown
 * errors and null bodies become failures.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.AlreadyAskAnswerBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetAlReadyAskAnswerListCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<AlreadyAskAnswerBean>
) : Callback<AlreadyAskAnswerBean> {
    /**
     * Transport or parsing errors pass t.toString() as the failure text.
     */
    override fun onFailure(call: Call<AlreadyAskAnswerBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<AlreadyAskAnswerBean>, response: Response<AlreadyAskAnswerBean>) {
        // The body's code is not checked before requestSuccess.
        if (response.body() != null) {
            requestManagerCallback.requestSuccess(response.body()!!)
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
