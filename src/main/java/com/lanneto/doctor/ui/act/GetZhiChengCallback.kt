/*
 * Turns the fetched title list into a one-column picker for ZiZhiRenZhengActivity. Names are
 * copied in data order, and ZhiChengOptionsSelectListener receives the whole bean, so a picked
 * index maps back to the same entry's id.
 */
package com.lanneto.doctor.ui.act

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.lanneto.doctor.bean.ZhiChengBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils

/**
 * 功能描述 : 获取可供选择的职称数据
 */
class GetZhiChengCallback(private val activity: ZiZhiRenZhengActivity) : RequestManager.RequestManagerCallback<ZhiChengBean> {

    override fun requestFailure(errorMsg: String) {
        super.requestFailure(errorMsg)
        BuguToastUtils.showShort(errorMsg)
        activity.dismissLoading()
    }

    override fun requestSuccess(t: ZhiChengBean) {
        super.requestSuccess(t)
        activity.dismissLoading()
        // A 200 reply with null or empty data is handled as a failure, so an empty picker is never
        // shown.
        if (t.code == 200 && t.data != null && !t.data!!.isEmpty()) {
            //选项1
            val options1Items = ArrayList<String>()
            for (bean in t.data!!) {
                options1Items.add(bean.name)
            }
            //条件选择器
            val pvOptions = OptionsPickerBuilder(activity, ZhiChengOptionsSelectListener(activity, t))
                    .setCancelText("取消")//取消按钮文字
                    .setSubmitText("确定")//确认按钮文字
                    .build<String>()
            // Passing null for the second and third lists keeps the picker to a single column.
            pvOptions.setPicker(options1Items, null, null)
            pvOptions.show()
        } else {
            requestFailure(t.msg)
        }
    }
}
