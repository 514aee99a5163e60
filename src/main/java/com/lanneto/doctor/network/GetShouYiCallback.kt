/*
 * Forwards a MyShouYiBean Retrofit result to a RequestManagerCallback, deciding success from the
 * body's own code and data fields instead of the HTTP status.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.MyShouYiBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetShouYiCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<MyShouYiBean>)
    : Callback<MyShouYiBean> {

    override fun onFailure(call: Call<MyShouYiBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<MyShouYiBean>, response: Response<MyShouYiBean>) {
        // Kept in a local so the null check smart-casts it for the branches after it.
        val bean = response.body()
        when {
            bean == null -> requestManagerCallback.requestFailure("response bean is null")
            // Code 200 alone is not enough: a body with null data falls through and reports its
            // msg as the failure.
            bean.code == 200 && bean.data != null -> requestManagerCallback.requestSuccess(response.body()!!)
            else -> requestManagerCallback.requestFailure(bean.msg.toString())
        }
    }
}
