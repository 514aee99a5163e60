/*
 * Forwards a ServerInfoBean Retrofit result to a RequestManagerCallback, deciding success from the
 * body's own code and data fields instead of the HTTP status.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.ServerInfoBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetServerInfoCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<ServerInfoBean>)
    : Callback<ServerInfoBean> {

    override fun onFailure(call: Call<ServerInfoBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<ServerInfoBean>, response: Response<ServerInfoBean>) {
        // Held in a local so the null check below smart-casts it for the later branches.
        val bean = response.body()
        when {
            bean == null -> requestManagerCallback.requestFailure("response bean is null")
            // Needs code 200 and non-null data together; any other combination reports the body's
            // msg as failure text.
            bean.code == 200 && bean.data != null -> requestManagerCallback.requestSuccess(response.body()!!)
            else -> requestManagerCallback.requestFailure(bean.msg.toString())
        }
    }
}
