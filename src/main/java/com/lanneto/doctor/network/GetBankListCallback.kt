/*
 * Forwards a BankListBean Retrofit result to a RequestManagerCallback: transport errors and a
 * missing body become failure text, and any other body is passed on without checking its fields.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.BankListBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetBankListCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<BankListBean>)
    : Callback<BankListBean> {

    override fun onFailure(call: Call<BankListBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<BankListBean>, response: Response<BankListBean>) {
        when {
            // Retrofit leaves body() null for non-2xx replies, so those statuses end up here too.
            response.body() == null -> requestManagerCallback.requestFailure("response bean is null")
            else -> requestManagerCallback.requestSuccess(response.body()!!)
        }
    }
}
