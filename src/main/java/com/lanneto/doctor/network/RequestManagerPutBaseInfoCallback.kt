/*
 * Forwards a PutBaseInfoBean reply to a RequestManagerCallback, failing on transport errors or a
 * missing body and otherwise passing the body through without examining its contents.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.PutBaseInfoBean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestManagerPutBaseInfoCallback(private var requestManagerCallback: RequestManager.RequestManagerCallback<PutBaseInfoBean>) : Callback<PutBaseInfoBean> {

    override fun onFailure(call: Call<PutBaseInfoBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<PutBaseInfoBean>, response: Response<PutBaseInfoBean>) {
        // Non-2xx HTTP replies also arrive here with a null body, so they are reported with the
        // same fixed text.
        if (response.body() == null) {
            requestManagerCallback.requestFailure("response bean is null")
        } else {
            requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
