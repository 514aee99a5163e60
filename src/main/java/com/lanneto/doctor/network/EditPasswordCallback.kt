/*
 * Forwards an UpdatePasswordBean reply from Retrofit to the RequestManager callback, failing only
 * on a thrown error or a null body.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.UpdatePasswordBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 修改密码
 */
class EditPasswordCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<UpdatePasswordBean>
) : Callback<UpdatePasswordBean> {
    override fun onFailure(call: Call<UpdatePasswordBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<UpdatePasswordBean>, response: Response<UpdatePasswordBean>) {
        // The envelope's code is not examined, so a body with a non-200 code still reaches
        // requestSuccess.
        if (response.body() != null) {
            requestManagerCallback.requestSuccess(response.body()!!)
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
