/*
 * Forwards a LawBean Retrofit result to a RequestManagerCallback, logging the body at error level
 * and passing any non-null body to requestSuccess with no check of its fields.
 */
package com.lanneto.doctor.network

import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.bean.LawBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetLawCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<LawBean>)
    : Callback<LawBean> {

    override fun onFailure(call: Call<LawBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<LawBean>, response: Response<LawBean>) {
        // Logged before the null check, so a missing body prints the text null.
        LogUtils.e(response.body().toString())
        when {
            // Non-2xx replies reach this branch, since Retrofit leaves body() null for them; the
            // text adds the HTTP status and reason phrase.
            response.body() == null -> requestManagerCallback.requestFailure("response bean is null , code is : " + response.code() + ", message : " + response.message())
            else -> requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
