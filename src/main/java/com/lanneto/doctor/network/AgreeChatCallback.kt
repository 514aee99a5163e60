/*
 * Turns Retrofit's outcome for a MyShouYiBean request into one requestSuccess or requestFailure
 * call on the wrapped RequestManager callback.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.MyShouYiBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 同意接诊
 */
class AgreeChatCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<MyShouYiBean>
) : Callback<MyShouYiBean> {
    override fun onFailure(call: Call<MyShouYiBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<MyShouYiBean>, response: Response<MyShouYiBean>) {
        val bean = response.body()
        if (bean != null) {
            // Needs code 200 and non-null data; a 200 reply without data still fails, carrying
            // msg.
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(response.body()!!)
            } else {
                requestManagerCallback.requestFailure(bean.msg.toString())
            }
        } else {
            // Retrofit leaves body() null on non-2xx statuses, so HTTP errors land here.
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
