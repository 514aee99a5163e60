/*
 * Maps a Retrofit reply for TiXianInfoBean onto one call of the wrapped RequestManagerCallback, so
 * each request ends in exactly one of requestSuccess or requestFailure.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.TiXianInfoBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerGetTiXianInfoCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<TiXianInfoBean>) : Callback<TiXianInfoBean> {

    override fun onFailure(call: Call<TiXianInfoBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<TiXianInfoBean>, response: Response<TiXianInfoBean>) {
        val bean = response.body()
        if (bean == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            // Both checks are needed: a body with code 200 but null data still fails, and so does
            // a code of 500 with data present; either way the server's msg text is reported.
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(bean)
            } else {
                requestManagerCallback.requestFailure("${bean.msg}")
            }
        }
    }
}
