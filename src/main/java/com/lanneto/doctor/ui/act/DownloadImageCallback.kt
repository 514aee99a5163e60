/*
 * Reacts to an IM SDK download of a file to imagePath. On success, the path is added to the chat
 * list as message type 3. On error, only a log line is written. Progress reports are ignored.
 */
package com.lanneto.doctor.ui.act

import com.blankj.utilcode.util.LogUtils
import com.tencent.imsdk.v2.V2TIMDownloadCallback
import com.tencent.imsdk.v2.V2TIMElem

class DownloadImageCallback(
    private val imagePath: String,
    private val activity: ChatActivity
) : V2TIMDownloadCallback {
    override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo?) {}
    override fun onSuccess() {
        LogUtils.e("download image success,path:$imagePath")
        activity.addMsgToChatList(3, null, imagePath)
    }

    override fun onError(code: Int, desc: String?) {
        LogUtils.e("download image error")
    }

}
