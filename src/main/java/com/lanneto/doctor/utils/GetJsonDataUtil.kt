package com.lanneto.doctor.utils

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.lanneto.doctor.bean.JsonBean

/**
 * Province / city / area data from the bundled asset, and the three-level picker over it.
 */
object GetJsonDataUtil {
    /** The whole asset file as text ("" when it cannot be read). */
    fun getJson(context: Context, fileName: String): String {
        return try {
            context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Shows the picker; on confirm [onSelect] gets province + city + area names joined without
     * separators, e.g. "北京市北京市东城区".
     */
    fun show(
        context: Context,
        options1: List<JsonBean>,
        options2: List<List<String>>,
        options3: List<List<List<String>>>,
        onSelect: (String) -> Unit
    ) {
        val pickerView = OptionsPickerBuilder(context, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1Index: Int, options2Index: Int, options3Index: Int, v: View?) {
                val province = options1.getOrNull(options1Index)?.pickerViewText ?: ""
                val city = options2.getOrNull(options1Index)?.getOrNull(options2Index) ?: ""
                val area = options3.getOrNull(options1Index)?.getOrNull(options2Index)?.getOrNull(options3Index) ?: ""
                onSelect(province + city + area)
            }
        })
            .setCancelText("取消")
            .setSubmitText("确定")
            .build<Any>()
        pickerView.setPicker(options1, options2, options3)
        pickerView.show()
    }
}
