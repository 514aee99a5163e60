/*
 * Forwards a LawBean Retrofit result to a RequestManagerCallback, logging the body at error level
 * first and passing any non-null body to requestSuccess without checking its fields.
 */
package com.lanneto.doctor.network

import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.bean.LawBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetHtmlTextCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<LawBean>)
    : Callback<LawBean> {

    override fun onFailure(call: Call<LawBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<LawBean>, response: Response<LawBean>) {
        // Runs before the null check, so an empty body is logged as the text null.
        LogUtils.e(response.body().toString())
        when {
            // The failure text carries the HTTP status and reason phrase, which is where non-2xx
            // replies land because Retrofit gives them no body.
            response.body() == null -> requestManagerCallback.requestFailure("response bean is null , code is : " + response.code() + ", message : " + response.message())
            else -> requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
