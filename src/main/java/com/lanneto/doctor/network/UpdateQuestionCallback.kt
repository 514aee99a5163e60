/*
 * Passes the outcome of a Retrofit call for TiXianFinalInfoBean to a RequestManager callback, so
 * each delivered outcome ends in one requestSuccess or one requestFailure. A thrown error is
 * passed on as its text, and a response with no body becomes a failure.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.TiXianFinalInfoBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateQuestionCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<TiXianFinalInfoBean>) :
    Callback<TiXianFinalInfoBean> {
    override fun onFailure(call: Call<TiXianFinalInfoBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(
        call: Call<TiXianFinalInfoBean>,
        response: Response<TiXianFinalInfoBean>
    ) {
        val bean = response.body()
        if (bean == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {

            // A body on its own is not enough. Success also needs business code 200 and a non-null
            // data field; otherwise the server's msg is passed to requestFailure as text.
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(bean)
            } else {
                requestManagerCallback.requestFailure(bean.msg.toString())
            }
        }
    }
}
