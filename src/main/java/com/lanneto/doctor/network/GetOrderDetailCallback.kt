/*
 * Forwards an OrderDetailBean Retrofit result to a RequestManagerCallback: transport errors and a
 * missing body become failure text, and any other body goes to requestSuccess unchecked.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.OrderDetailBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetOrderDetailCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<OrderDetailBean>)
    : Callback<OrderDetailBean> {

    override fun onFailure(call: Call<OrderDetailBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<OrderDetailBean>, response: Response<OrderDetailBean>) {
        when {
            // Retrofit leaves body() null for non-2xx replies, so a failed HTTP status is reported
            // with this fixed text only.
            response.body() == null -> requestManagerCallback.requestFailure("response bean is null")
            else -> requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
