/*
 * Handles taps on push notifications in two steps. First, the notification extras are parsed as
 * JSON into a PushBean, its go_type is kept in goType, and the data the target page needs is left
 * in that page's static fields. Then, 500 ms later, the handler reads goType and opens the
 * matching page, unless that page is already the top activity. The two steps share state only
 * through mContext and goType, so a second tap inside the delay overwrites the first tap's values
 * before either handler run reads them.
 */
package com.lanneto.doctor.receiver

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageService
import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.BuguApplication
import com.lanneto.doctor.bean.PushBean
import com.lanneto.doctor.ui.act.ChatActivity
import com.lanneto.doctor.ui.act.FreeZiXunActivity
import com.lanneto.doctor.ui.act.OnlineZiXunActivity
import com.lanneto.doctor.ui.act.WebViewActivity
import com.google.gson.Gson

class JPushReceiver : JPushMessageService() {

    /**
     * Context of the last opened notification. The handler starts the target page with it and does
     * nothing while it is null.
     */
    private var mContext: Context? = null
    /**
     * go_type of the last opened notification, read later by the handler. It stays 0 until a
     * notification is opened.
     */
    private var goType = 0
    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageOpened(context, message)
        mContext = context

        val json: String? = message?.notificationExtras
        LogUtils.e("open json:$json")
        // Null or empty extras parse to no bean, and there is no page to open.
        val bean = Gson().fromJson(json, PushBean::class.java) ?: return
        goType = bean.go_type
        // Example: go_type 2 with an order_id stores the id in ChatActivity.pushOrderId and
        // returns early. go_type 2 with an empty order_id goes to the else branch and returns at
        // the next check, so nothing is scheduled.
        if (!TextUtils.isEmpty(bean.order_id) && bean.go_type == 2) {
            //打开聊天页面
            ChatActivity.pushOrderId = bean.order_id
            // Type 2 needs a non-empty order_id. Without one there is no chat to open.
            handler.sendEmptyMessageDelayed(1, 500)
            return
        } else {
            if (bean.go_type == 2) {
                return
            }
            // go_type 3 sets a flag on FreeZiXunActivity, and go_type 21 stores h5_url for
            // WebViewActivity. Other values, such as 1, only schedule the handler.
            if (bean.go_type == 3) {
                FreeZiXunActivity.goTypeHave = true
            }
            if (21 == bean.go_type) {
                WebViewActivity.pushUrl = bean.h5_url
            }
            // Message 1 is only a trigger. handleMessage never reads its what field and acts on
            // goType alone.
            handler.sendEmptyMessageDelayed(1, 500)
        }
    }

    // Opens the page for the last push once the top activity is known
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            LogUtils.e("jpush handler goType:$goType")
            // When no activities are tracked, nothing opens, even for a known goType.
            if (BuguApplication.context.activitys.isNotEmpty()) {
                // The last entry of activitys is taken as the top activity. Its class name is
                // compared with each target so that a tap does not open a second copy of the page
                // already showing.
                val topActivity =
                    BuguApplication.context.activitys[BuguApplication.context.activitys.size - 1]
                val topName = topActivity.componentName.className
                LogUtils.e("topActivity:$topName")
                if (goType == 1) {
                    if (topName != "com.lanneto.doctor.ui.act.OnlineZiXunActivity") {
                        if (mContext != null) {
                            OnlineZiXunActivity.forward(mContext!!)
                        }
                    }
                } else {
                    if (goType == 2) {
                        val needOpenActivity = "com.lanneto.doctor.ui.act.ChatActivity"
                        LogUtils.e("needOpenActivity:$needOpenActivity")
                        LogUtils.e("context:$mContext")
                        if (topName != needOpenActivity) {
                            LogUtils.e("open:")
                            if (mContext != null) {
                                // Reads the pushOrderId stored in onNotifyMessageOpened. It is not
                                // cleared afterwards.
                                ChatActivity.forward(mContext!!, ChatActivity.pushOrderId)
                            }
                        }
                    } else {
                        if (goType == 3) {
                            if (topName != "com.lanneto.doctor.ui.act.FreeZiXunActivity") {
                                if (mContext != null) {
                                    FreeZiXunActivity.forward(mContext!!)
                                }
                            }
                        } else {
                            // Any goType other than 1, 2 or 3 ends up here. Only 21 with a URL
                            // opens the web page.
                            if (goType == 21 && !TextUtils.isEmpty(WebViewActivity.pushUrl)
                                && topName != "com.lanneto.doctor.ui.act.WebViewActivity") {
                                if (mContext != null) {
                                    // The URL comes from the pushUrl that onNotifyMessageOpened
                                    // set from h5_url.
                                    WebViewActivity.forward(
                                        mContext!!,
                                        WebViewActivity.pushUrl.toString(),
                                        "",
                                        true
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
