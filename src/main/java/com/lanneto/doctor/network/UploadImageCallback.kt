/*
 * Passes a Retrofit result for UploadBean on to a RequestManager callback. A thrown error becomes
 * its text, and a response with a body is handed over whole.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.UploadBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadImageCallback(private val requestManagerCallback: RequestManager.RequestManagerCallback<UploadBean>) :
    Callback<UploadBean> {
    override fun onFailure(call: Call<UploadBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<UploadBean>, response: Response<UploadBean>) {
        // Only the body's presence is checked here, not its code. Whoever receives requestSuccess
        // has to judge the result itself.
        if (response.body() != null) {
            requestManagerCallback.requestSuccess(response.body()!!)
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
