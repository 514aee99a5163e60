/*
 * Copies the id and name of the picked row from the bean into the activity. Any exception, such as
 * an out-of-range index, is only logged.
 */
package com.lanneto.doctor.ui.act

import android.view.View
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.bean.ZhiChengBean

/**
 * 功能描述 : 记录选中的值
 */
class ZhiChengOptionsSelectListener : OnOptionsSelectListener {
    private var activity: ZiZhiRenZhengActivity? = null
    private var zhiChengBean: ZhiChengBean? = null

    constructor(activity: ZiZhiRenZhengActivity, zhiChengBean: ZhiChengBean) {
        this.activity = activity
        this.zhiChengBean = zhiChengBean
    }

    override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
        try {
            // options1 lines up with data because GetZhiChengCallback built the picker from this
            // same list, in the same order.
            activity!!.selectZhiChengId = zhiChengBean!!.data!![options1].id.toString() + ""
            activity!!.selectZhiCheng.text = zhiChengBean!!.data!![options1].name.toString() + ""
        } catch (e: Exception) {
            LogUtils.e("$e")
        }

    }
}
