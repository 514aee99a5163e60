/*
 * Forwards an OrderListBean Retrofit result to a RequestManagerCallback: transport errors and a
 * missing body become failure text, and any other body goes to requestSuccess unchecked.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.OrderListBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetOrderListCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<OrderListBean>)
    : Callback<OrderListBean> {

    override fun onFailure(call: Call<OrderListBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<OrderListBean>, response: Response<OrderListBean>) {
        when {
            // Non-2xx replies have no body in Retrofit, so their status is reported with this
            // fixed text only.
            response.body() == null -> requestManagerCallback.requestFailure("response bean is null")
            else -> requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
