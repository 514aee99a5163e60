/*
 * Bridges Retrofit's Callback for a ChangeServerSettingBean request to
 * RequestManager.RequestManagerCallback, deciding success from the envelope's code and data.
 */
package com.lanneto.doctor.network

import com.lanneto.doctor.bean.ChangeServerSettingBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 修改服务设置
 */
class ChangeServerSettingCallback(
    private val requestManagerCallback: RequestManager.RequestManagerCallback<ChangeServerSettingBean>
) : Callback<ChangeServerSettingBean> {
    /**
     * Called for I/O or parsing errors; t.toString() gives the exception class and message as
     * failure text.
     */
    override fun onFailure(call: Call<ChangeServerSettingBean>, t: Throwable) {
        requestManagerCallback.requestFailure(t.toString())
    }

    override fun onResponse(call: Call<ChangeServerSettingBean>, response: Response<ChangeServerSettingBean>) {
        val bean = response.body()
        if (bean != null) {
            // Both checks must pass: code 200 with null data is still reported through
            // requestFailure using msg.
            if (bean.code == 200 && bean.data != null) {
                requestManagerCallback.requestSuccess(bean)
            } else {
                requestManagerCallback.requestFailure(bean.msg.toString())
            }
        } else {
            requestManagerCallback.requestFailure("response bean is null")
        }
    }
}
