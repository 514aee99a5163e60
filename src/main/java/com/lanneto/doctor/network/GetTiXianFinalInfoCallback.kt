/*
 * Forwards a TiXianFinalInfoBean Retrofit result to a RequestManagerCallback, using the body's own
 * code and data fields rather than the HTTP status to pick success or failure.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.TiXianFinalInfoBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetTiXianFinalInfoCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<TiXianFinalInfoBean>)
    : Callback<TiXianFinalInfoBean> {

    override fun onFailure(call: Call<TiXianFinalInfoBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<TiXianFinalInfoBean>, response: Response<TiXianFinalInfoBean>) {
        // Stored once so that the null check smart-casts bean for every later branch.
        val bean = response.body()
        when {
            bean == null -> requestManagerCallback.requestFailure("response bean is null")
            // Success requires code 200 and non-null data together; for example, a body with code
            // 200 but no data reports its msg instead.
            bean.code == 200 && bean.data != null -> requestManagerCallback.requestSuccess(bean)
            else -> requestManagerCallback.requestFailure(bean.msg.toString())
        }
    }
}
