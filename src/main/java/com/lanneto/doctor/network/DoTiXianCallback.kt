/*
 * Bridges Retrofit's Callback for a TiXianBean request to the RequestManager callback, treating
 * only code 200 with data as success.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.TiXianBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DoTiXianCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<TiXianBean>
) : Callback<TiXianBean> {
    /**
     * Network or parsing errors report t.toString() as the failure text.
     */
    override fun onFailure(call: Call<TiXianBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<TiXianBean>, response: Response<TiXianBean>) {
        val bean = response.body()
        if (bean != null) {
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(bean)
            } else {
                requestManagerCallback.requestFailure(bean.msg.toString())
            }
        } else {
            // Hit when body() is null, as Retrofit leaves it for non-2xx statuses.
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
