/*
 * Forwards a TiXianDetailBean Retrofit result to a RequestManagerCallback, using the body's own
 * code and data fields rather than the HTTP status to pick success or failure.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.TiXianDetailBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetTiXianDetailCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<TiXianDetailBean>)
    : Callback<TiXianDetailBean> {

    override fun onFailure(call: Call<TiXianDetailBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<TiXianDetailBean>, response: Response<TiXianDetailBean>) {
        // Stored once so the null check below smart-casts bean in the following branches.
        val bean = response.body()
        when {
            bean == null -> requestManagerCallback.requestFailure("response bean is null")
            // Both must hold; code 200 with null data, for example, ends in the msg failure
            // branch.
            bean.code == 200 && bean.data != null -> requestManagerCallback.requestSuccess(bean)
            else -> requestManagerCallback.requestFailure(bean.msg.toString())
        }
    }
}
