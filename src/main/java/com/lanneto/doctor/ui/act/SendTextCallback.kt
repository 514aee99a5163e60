/*
 * Completes sending a text message through the IM SDK. On success, the text is added to the chat
 * list as message type 1 and the inputSendTextEdit field is emptied. On error, only the code and
 * description are logged, so the typed text stays in the field.
 */
package com.lanneto.doctor.ui.act

import android.text.Editable
import android.widget.EditText
import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.R
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback

class SendTextCallback(private val activity: ChatActivity,private val willSendText:Editable) :
    V2TIMValueCallback<V2TIMMessage> {
    override fun onSuccess(t: V2TIMMessage?) {
        LogUtils.e("send onSuccess:$t")
        activity.addMsgToChatList(1, willSendText.toString(), null)
        activity.findViewById<EditText>(R.id.inputSendTextEdit).setText("")
    }

    override fun onError(code: Int, desc: String?) {
        LogUtils.e("send error,code" + code + ",desc" + desc)
    }

}
