/*
 * Shows one consultation order's chat between the doctor's IM account and the order's other party,
 * using the V2TIM instant-messaging SDK and the app's order API. Start-up resolves the order id,
 * either from the intent extra or from a push payload after fetching base info and initializing IM
 * through the handler. It then loads the order detail and picks a screen by order_status: an
 * accept/refuse panel with a countdown, or the live chat with history, listeners and a send bar.
 * Every row lives in chatList, a flat list whose msgType (0, 1, 3, 4 messages, 2 time headers)
 * selects ChatAdapter's layouts. Flags such as loadMore, loginImSuccess and
 * needGetTxHistoryLoginAfter coordinate the asynchronous callbacks.
 */
package com.lanneto.doctor.ui.act

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cc.shinichi.library.ImagePreview

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.BuguApplication
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.BaseInfoBean
import com.lanneto.doctor.bean.ChatContentBean
import com.lanneto.doctor.bean.ChatHistoryBean
import com.lanneto.doctor.bean.OrderDetailBean
import com.lanneto.doctor.bean.PushBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BadgeUtils
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.CHAT
import com.lanneto.doctor.utils.baseInfoBean
import com.lanneto.doctor.utils.DevicesUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.view.AutoUpdateTimeTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tbruyelle.rxpermissions3.RxPermissions
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMDownloadCallback
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMSendCallback
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener
import com.tencent.imsdk.v2.V2TIMUserInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

import java.io.File
import java.text.SimpleDateFormat

import org.json.JSONObject

class ChatActivity : BaseActivity() {

    /**
     * Backing list of ChatAdapter, ordered oldest to newest. Every row kind, time headers
     * included, sits here, and the adapter reads it directly by position.
     */
    val chatList = mutableListOf<ChatContentBean>()
    /**
     * Set in the handler's message-1 branch from the intent extra or pushOrderId. getDetailData
     * and getChatHistory dereference it with !!, so they must run after that branch.
     */
    private var mOrderId: String? = null
    /**
     * True only while a pull-to-refresh page is loading. The history callbacks read it to prepend
     * an older page instead of rebuilding the list, and each of their success and failure paths
     * sets it back to false.
     */
    private var loadMore: Boolean = false
    /**
     * Assigned in getDetailData's success callback. dealStatus, showOrderStatus and everything
     * they start, including the IM listeners and the adapter, read it afterwards and so see the
     * latest reload.
     */
    private lateinit var mOrderDetailBean: OrderDetailBean
    /**
     * Recreated together with the adapter in initRecyclerView; addMsgToChatList uses it to measure
     * the rows that are laid out.
     */
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Server history paging: pageSize rows per request. page is 1 for a fresh load and a pull
     * raises it by one.
     */
    private var pageSize = 10
    private var page = 1
    /**
     * Set by the keyboard listener when the list has fewer than four message rows. It tells
     * addMsgToChatList to compute how far the list must move, instead of moving it by the full
     * keyboard height.
     */
    private var needAgainRegisterSoftInputChangedListener = false
    /**
     * Last height reported by the soft-input listener, in pixels; 0 before any report.
     */
    private var keyboardHeight = 0
    /**
     * Set when a type-1 order wants IM history before loginIm has succeeded. loginIm's success
     * callback clears it and runs the fetch.
     */
    private var needGetTxHistoryLoginAfter = false
    /**
     * Set in loginIm's success callback. It gates both send paths and the immediate IM history
     * fetch in initDoctoring.
     */
    private var loginImSuccess = false
    /**
     * Set by onNewIntent so that the next dealStatus rewrites the title instead of returning
     * early. dealStatus clears it.
     */
    private var updateTitle = false
    private var chatAdapter: ChatAdapter? = null
    /**
     * Number of time-header rows added to chatList, so the adapter's item count minus this value
     * is the number of message and picture rows. fillChatList and onNewIntent reset it.
     */
    private var timeTypeItemCount = 0
    /**
     * Added to both keyboard translations in initRecyclerView. It is assigned in the handler when
     * DevicesUtils reports HarmonyOS and is otherwise 0.
     */
    private var shiPeiHarmonyHeight = 0

    /**
     * Number of messages asked for in each IM history request, for the first load and for each
     * pull.
     */
    private val msgCountGet = 20
    /**
     * Paths returned by Matisse in onActivityResult; only the first is sent.
     */
    lateinit var mSelected: List<String>
    /**
     * True when the screen was opened from a push. In that case leaving the screen may start
     * MainActivity first, subject to openMainPageSecondCondition.
     */
    private var openMainPage = false

    companion object {
        const val orderIdKey = "order_id"
        /**
         * Shared across instances. It holds the order id from a push until IM is initialized, so
         * the handler can route through IM setup first. It is cleared once it has been read with
         * IM ready.
         */
        var pushOrderId = ""

        /**
         * Starts the chat for orderId. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to
         * start an activity, so the flag is added only in that case.
         */
        fun forward(context: Context, orderId: String) {
            LogUtils.e("open ChatActivity:${orderId}")
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(orderIdKey, orderId)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        LogUtils.e("chat onCreate")
        // All loading starts from the launching intent; onNewIntent goes through the same method.
        handlePushClick(intent)
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread, and it sequences
     * start-up. Message 1 resolves the order id and loads the order. Any other message (2 is the
     * one sent) first makes sure IM is initialized, through connectIM if needed, and then comes
     * back as message 1. Push path: getBaseInfo, then 2, then connectIM, then onConnectSuccess,
     * then 1, then getDetailData.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                // Without a pending push order, the id comes from the orderIdKey extra.
                if (TextUtils.isEmpty(pushOrderId)) {
                    mOrderId = intent.getStringExtra(orderIdKey)
                } else {
                    mOrderId = pushOrderId
                    // pushOrderId is cleared only once IM is ready. Otherwise message 2 sets IM
                    // up, and message 1 comes back and reads the same id.
                    if (CHAT.IM_INIT_SUCCESS) {
                        pushOrderId = ""
                    } else {
                        sendEmptyMessage(2)
                        return
                    }
                }
                if (DevicesUtils.isHarmonyOSa()) {
                    shiPeiHarmonyHeight = ConvertUtils.dp2px(0F)
                }
                LogUtils.e("orderId:$mOrderId")
                getDetailData()
            } else {
                // Reached when IM is already initialized. The loading shown in getBaseInfo is
                // dismissed here because connectIM, which would otherwise dismiss it, is skipped.
                if (CHAT.IM_INIT_SUCCESS) {
                    dismissLoading()
                    sendEmptyMessage(1)
                } else {
                    // baseInfoBean is filled by getBaseInfo before message 2 is sent, so the !!
                    // holds on the push path.
                    connectIM(
                        baseInfoBean!!.data.im_sdk_appid,
                        pushOrderId
                    )
                }
            }
        }
    }


    /**
     * Reads a push payload from the intent's data URI or, failing that, from the JMessageExtra
     * extra. It then chooses between the plain path (message 1) and the push path (getBaseInfo,
     * then IM setup).
     */
    private fun handlePushClick(intent: Intent) {
        var jPushMessage: String? = null
        if (intent.data != null) {
            jPushMessage = intent.data.toString()
        }
        if (TextUtils.isEmpty(jPushMessage) && intent.extras != null) {
            jPushMessage = intent.extras?.getString("JMessageExtra")
        }

        // With no stored token it hands over to the login screen and stops; nothing else is
        // loaded.
        val token = SPUtils.getInstance().getString("token")
        if (TextUtils.isEmpty(token)) {
            LoginActivity.forward(this, "")
            return
        }
        // Parsed before the emptiness check. Gson returns null for a null string, and pushBean is
        // read only in the non-empty branch.
        val pushBean = Gson().fromJson(jPushMessage, PushBean::class.java)
        LogUtils.e("chat push data:$jPushMessage")
        if (TextUtils.isEmpty(jPushMessage)) {
            handler.sendEmptyMessage(1)
        } else {
            openMainPage = true
            // The parsed order id goes into the shared field, where the handler picks it up,
            // rather than being passed along.
            pushOrderId = pushBean.n_extras.order_id
            getBaseInfo()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LogUtils.e("chat onNewIntent")
        // updateTitle lets dealStatus rewrite the title for the new order. The status-bar padding,
        // already applied once, is not added again. Paging and the time-row count start afresh.
        updateTitle = true
        // Cleared so that a type-1 order's history waits for the new login callback in loginIm
        // rather than loading at once.
        loginImSuccess = false
        loadMore = false
        timeTypeItemCount = 0
        if (chatList.isNotEmpty()) {
            chatList.clear()
        }
        handlePushClick(intent)
    }

    /**
     * Initializes the IM SDK with the numeric app id (toInt throws on non-numeric text) and
     * error-only logging. Success sets the global CHAT.IM_INIT_SUCCESS and resumes the handler at
     * message 1. Failure shows the code and closes the screen. orderId is used only in the log.
     */
    private fun connectIM(imAppid: String, orderId: String) {
        val config = V2TIMSDKConfig()
        config.logLevel = V2TIMSDKConfig.V2TIM_LOG_ERROR
        V2TIMManager.getInstance()
            .initSDK(this, imAppid.toInt(), config, object : V2TIMSDKListener() {
                override fun onConnectSuccess() {
                    dismissLoading()
                    CHAT.IM_INIT_SUCCESS = true
                    LogUtils.e("connectIM onConnectSuccess:${orderId}")
                    handler.sendEmptyMessage(1)
                }

                override fun onConnectFailed(code: Int, error: String) {
                    dismissLoading()
                    BuguToastUtils.showShort("获取聊天信息失败，code:$code,msg:$error")
                    finish()
                }

                override fun onConnecting() {
                }
            })
    }

    /**
     * Fetches base info with the stored token and keeps it in the shared baseInfoBean, which the
     * handler's message 2 reads for the IM app id. The loading shown here is dismissed by the
     * handler or by connectIM. On failure the screen closes.
     */
    fun getBaseInfo() {
        showLoading()
        RequestManager.getBaseInfo(
            SPUtils.getInstance().getString("token"),
            object : RequestManager.RequestManagerCallback<BaseInfoBean> {
                override fun requestSuccess(t: BaseInfoBean) {
                    super.requestSuccess(t)
                    baseInfoBean = t
                    handler.sendEmptyMessage(2)
                }

                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    dismissLoading()
                    BuguToastUtils.showShort("$errorMsg")
                    finish()
                }
            })
    }

    /**
     * Removes only the listeners this activity registered, which stay null until listenerMsg has
     * run. It then logs the IM user out and ignores both outcomes of the logout.
     */
    override fun onDestroy() {
        super.onDestroy()

        v2TIMSimpleMsgListener?.let {
            V2TIMManager.getInstance().removeSimpleMsgListener(v2TIMSimpleMsgListener)
        }
        v2TIMAdvancedMsgListener?.let {
            V2TIMManager.getMessageManager().removeAdvancedMsgListener(v2TIMAdvancedMsgListener)
        }
        LogUtils.e("chat onDestroy")
        V2TIMManager.getInstance().logout(object : V2TIMCallback {
            override fun onSuccess() {
            }

            override fun onError(code: Int, desc: String?) {
            }
        })
    }

    /**
     * Loads the order and rebuilds the screen: dealStatus sets the title bar and showOrderStatus
     * the body. It runs at start-up and again from both countdown callbacks when a timer ends, so
     * everything it starts is run repeatedly. A failure only shows a toast and leaves the screen
     * as it was.
     */
    @SuppressLint("SetTextI18n")
    fun getDetailData() {
        showLoading()
        RequestManager.getOrderDetail(
            mOrderId!!,
            object : RequestManager.RequestManagerCallback<OrderDetailBean> {
                override fun requestSuccess(t: OrderDetailBean) {
                    super.requestSuccess(t)
                    dismissLoading()
                    mOrderDetailBean = t
                    dealStatus()
                    showOrderStatus()
                }

                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    dismissLoading()
                    BuguToastUtils.showShort("$errorMsg")
                }

            })
    }

    /**
     * Makes the one-time status-bar adjustment and writes or rewrites the title.
     */
    private fun dealStatus() {
        // After one pass leftImage is visible. A later reload with updateTitle false therefore
        // stops here, and the top bar is not grown by the status-bar height a second time.
        if (findViewById<ImageView>(R.id.leftImage).visibility == View.VISIBLE && !updateTitle) {
            return
        }
        if (!updateTitle) {
            findViewById<View>(R.id.topBar).layoutParams.height =
                findViewById<View>(R.id.topBar).layoutParams.height + StatusBarUtils.getHeight(
                    this
                )
            findViewById<View>(R.id.topBar).setPadding(
                0, StatusBarUtils.getHeight(this), 0, 0
            )
            StatusBarUtils.setTextDark(this, true)
        }
        updateTitle = false
        // The title joins mobile, sex and age with spaces and ends with the age unit.
        findViewById<TextView>(R.id.centerText).text =
            mOrderDetailBean.data.order.mobile + " " + mOrderDetailBean.data.order.sex + " " + mOrderDetailBean.data.order.age + " 岁"

        findViewById<ImageView>(R.id.leftImage).visibility = View.VISIBLE
        findViewById<TextView>(R.id.centerText).visibility = View.VISIBLE
        // Same rule as onBackPressed: MainActivity is started only for a push-opened screen that
        // also passes openMainPageSecondCondition, and the screen finishes in every case.
        findViewById<ImageView>(R.id.leftImage).setOnClickListener {
            if (openMainPage && BuguApplication.context.openMainPageSecondCondition()) {
                val mainIntent = Intent(this, MainActivity::class.java)
                startActivity(mainIntent)
            }
            finish()
        }
    }

    override fun onBackPressed() {
        if (openMainPage && BuguApplication.context.openMainPageSecondCondition()) {
            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
        }
        super.onBackPressed()
    }

    /**
     * For 310 and 400, loginIm runs first, but its result arrives asynchronously. initDoctoring
     * therefore usually finds loginImSuccess false and defers the IM history. Any other status
     * leaves the body untouched.
     */
    @SuppressLint("SetTextI18n")
    private fun showOrderStatus() {
        // 300 待接诊，310、400 登录IM并进入问诊
        when (mOrderDetailBean.data.order.order_status) {
            300 -> {
                initWaitDoctor()
            }
            310 -> {
                loginIm()
                initDoctoring()
            }
            400 -> {
                loginIm()
                initDoctoring()
            }
            else -> {
            }
        }
    }

    /**
     * Pending-order view. pay_end_time is in seconds and is scaled to milliseconds before it is
     * compared with the clock; for example, 1000 s becomes 1000000 ms. Before the deadline a
     * countdown runs and reloads the order when it ends. After the deadline the expired view is
     * shown.
     */
    @SuppressLint("SetTextI18n")
    private fun initWaitDoctor() {
        findViewById<androidx.constraintlayout.widget.Group>(R.id.waitDoctorGroup).visibility =
            View.VISIBLE
        val currentTime = System.currentTimeMillis()
        if (currentTime < mOrderDetailBean.data.order.pay_end_time * 1000) {
            findViewById<AutoUpdateTimeTextView>(R.id.currentStatus).text = "待接诊"
            findViewById<AutoUpdateTimeTextView>(R.id.timeTextChat).setEndTime(mOrderDetailBean.data.order.pay_end_time * 1000)
            findViewById<AutoUpdateTimeTextView>(R.id.timeTextChat).setCountdownCallback {
                getDetailData()
            }
            findViewById<AutoUpdateTimeTextView>(R.id.timeTextChat).startUpdate()
            setWaitDoctorClick()
            addTempMsgToChatList()
        } else {
            doneDoctor()
        }
    }

    /**
     * Builds a read-only preview from the order itself: a time header from pay_time, the order
     * title as a type-0 row, then one type-3 picture row for each comma-separated entry of imgs.
     * For example, imgs "a.jpg,b.jpg" gives four rows. The rows are appended to whatever chatList
     * already holds, and then the adapter is rebuilt.
     */
    private fun addTempMsgToChatList() {
        val chatContentBean = ChatContentBean()
        timeTypeItemCount++
        chatContentBean.msgType = 2
        chatContentBean.time = TimeUtils.string2Millis(
            mOrderDetailBean.data.order.pay_time, "yyyy-MM-dd HH:mm:ss"
        )
        chatList.add(chatContentBean)
        val chatContentBean1 = ChatContentBean()
        chatContentBean1.msgType = 0
        chatContentBean1.content = mOrderDetailBean.data.order.title
        chatList.add(chatContentBean1)
        if (!TextUtils.isEmpty(mOrderDetailBean.data.order.imgs)) {
            val split =
                mOrderDetailBean.data.order.imgs.split(",").toTypedArray()
            for (i in split.indices) {
                val chatContentBean2 = ChatContentBean()
                chatContentBean2.msgType = 3
                chatContentBean2.picUrl = split[i]
                chatList.add(chatContentBean2)
            }
        }
        initRecyclerView()
    }

    /**
     * Active or ended consultation view. order_end_time drives the header countdown, while
     * chat_end_time (endChatForDoctor) decides whether this doctor may still send. Once
     * chat_end_time has passed, the send bar is hidden even if order_end_time has not.
     */
    @SuppressLint("SetTextI18n")
    private fun initDoctoring() {
        if (endChatForUi()) {
            findViewById<AutoUpdateTimeTextView>(R.id.currentStatus).text =
                "已结束，结束时间：" + mOrderDetailBean.data.order.order_end_time
        } else {
            findViewById<AutoUpdateTimeTextView>(R.id.currentStatus).setEndTimeAndText(
                TimeUtils.string2Millis(
                    mOrderDetailBean.data.order.order_end_time, "yyyy-MM-dd HH:mm:ss"
                ),
                "接诊中，",
                " 后问诊结束"
            )
            findViewById<AutoUpdateTimeTextView>(R.id.currentStatus).setCountdownCallback {
                getDetailData()
            }
            findViewById<AutoUpdateTimeTextView>(R.id.currentStatus).startUpdate()
        }

        setDoctoringClick()
        findViewById<LinearLayout>(R.id.doctoringBottoLL).visibility = View.VISIBLE
        findViewById<androidx.constraintlayout.widget.Group>(R.id.waitDoctorGroup).visibility =
            View.GONE
        // Type 1 reads its history from IM, which needs a login. Other types read the server API.
        if (mOrderDetailBean.data.order.type == 1) {
            if (loginImSuccess) {
                LogUtils.e("normal get TxHistory")
                getTXChatHistory()
            } else {
                needGetTxHistoryLoginAfter = true
            }
        } else {
            // A (re)load of the order starts again from the newest page.
            page = 1
            getChatHistory()
        }
        listenerMsg()
        if (endChatForDoctor()) {
            // With the send bar gone, the refresh layout's goneBottomMargin is zeroed so the list
            // reaches the bottom edge.
            val layoutParams =
                findViewById<SmartRefreshLayout>(R.id.chatRefreshLayout).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.goneBottomMargin = 0
            findViewById<SmartRefreshLayout>(R.id.chatRefreshLayout).layoutParams = layoutParams
            findViewById<LinearLayout>(R.id.doctoringBottoLL).visibility = View.GONE
        }
    }

    /**
     * Expired pending order: shows the deadline (seconds scaled to milliseconds) and hides the
     * accept/refuse buttons, the countdown and the bottom background.
     */
    @SuppressLint("SimpleDateFormat")
    private fun doneDoctor() {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        findViewById<AutoUpdateTimeTextView>(R.id.currentStatus).text =
            "超时时间：" + dateFormat.format(
                mOrderDetailBean.data.order.pay_end_time * 1000
            )
        findViewById<TextView>(R.id.endHintText).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.buttonLL).visibility = View.GONE
        findViewById<AutoUpdateTimeTextView>(R.id.timeTextChat).visibility = View.GONE

        findViewById<View>(R.id.bottomBack).visibility = View.GONE
    }

    /**
     * Logs in with the order's IM user and signature. Success sets loginImSuccess and runs any
     * history fetch that initDoctoring deferred. Failure is only logged, so both send paths keep
     * refusing with their failure toast.
     */
    private fun loginIm() {
        V2TIMManager.getInstance().login(
            mOrderDetailBean.data.ten_order.im_user,
            mOrderDetailBean.data.ten_order.sign,
            object : V2TIMCallback {
                override fun onSuccess() {
                    LogUtils.e("Im login success")
                    loginImSuccess = true
                    if (needGetTxHistoryLoginAfter) {
                        needGetTxHistoryLoginAfter = false
                        getTXChatHistory()
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    LogUtils.e("loginIm failure")
                }
            })
    }

    /**
     * Called once the storage permissions are available; the picture button uses it to continue to
     * dealSelectPic.
     */
    interface PermissionCallback {
        fun onPermissionComplete()
    }

    /**
     * Set only when both storage permissions are granted; dealSelectPic refuses to open the picker
     * without it.
     */
    var isCanReadExternalStorage = false

    /**
     * Continues at once when READ and WRITE external storage are both granted. Otherwise an
     * explanatory dialog is shown: its negative button asks the system for the permissions, and
     * its positive button only closes it. RxPermissions emits one Boolean, true only when every
     * requested permission is granted. A denial does nothing further.
     */
    private fun requestPermission(callback: PermissionCallback) {
        if (RxPermissions(this).isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
            && RxPermissions(
                this
            )
                .isGranted(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
        ) {
            isCanReadExternalStorage = true
            callback.onPermissionComplete()
        } else {
            AlertDialog.Builder(this)
                .setMessage("存储相关权限仅用于当前的消息发送使用，请知晓！")
                .setNegativeButton("确定") { _, _ ->
                    RxPermissions(this)
                        .request(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .subscribe(object : Observer<Boolean> {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onNext(granted: Boolean) {
                                if (granted) {
                                    isCanReadExternalStorage = true
                                    callback.onPermissionComplete()
                                }
                            }

                            override fun onError(e: Throwable) {
                            }

                            override fun onComplete() {
                            }
                        })
                }
                .setPositiveButton("取消", null)
                .show()
        }
    }

    /**
     * Handles the picker result started in dealSelectPic. The first chosen path becomes an IM
     * image message to the order's to_user. A row is added only after the send succeeds, and it
     * shows the local file path. A failed send is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            showLoading()
            mSelected = Matisse.obtainPathResult(data)
            val imagePath = mSelected[0]
            val message = V2TIMManager.getMessageManager().createImageMessage(imagePath)
            V2TIMManager.getMessageManager()
                .sendMessage(message,
                    mOrderDetailBean.data.ten_order.to_user,
                    null,
                    0,
                    false,
                    null,
                    object : V2TIMSendCallback<V2TIMMessage?> {
                        override fun onSuccess(t: V2TIMMessage?) {
                            dismissLoading()
                            LogUtils.e("send pic success")
                            addMsgToChatList(4, null, imagePath)
                        }

                        override fun onError(code: Int, desc: String?) {
                            dismissLoading()
                            LogUtils.e("send pic onError,code:$code,msg:$desc")
                        }

                        override fun onProgress(progress: Int) {
                        }

                    })
        }
    }


    /**
     * Appends one live message row. Types 0 and 1 carry text, and types 3 and 4 carry a picture
     * path or URL. The senders pass 1 and 4, and the incoming listeners pass 0 and 3.
     */
    fun addMsgToChatList(type: Int, content: String?, picUrl: String?) {
        // Before the list is set up there is no adapter, and chatAdapter!! would throw, so
        // nothing is added.
        if (chatAdapter == null) {
            return
        }
        // A time row is inserted first in an empty list, and whenever the new row's type differs
        // from the last row's type. This includes the case where the last row is itself a time row.
        if (chatList.size == 0 || chatList[chatList.size - 1].msgType != type) {
            val chatContentBean = ChatContentBean()
            timeTypeItemCount++
            chatContentBean.msgType = 2
            chatContentBean.time = System.currentTimeMillis()
            chatList.add(chatContentBean)
        }
        val chatContentBean = ChatContentBean()
        when (type) {
            3, 4 -> {
                chatContentBean.picUrl = picUrl
            }
            else -> {
                chatContentBean.content = content
            }
        }
        chatContentBean.msgType = type
        chatList.add(chatContentBean)
        LogUtils.e("addMsgToList2")
        chatAdapter!!.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.chatRecyclerView).scrollToPosition(chatAdapter!!.itemCount - 1)

        // With few rows, the keyboard listener did not move the list. Once the new row is laid
        // out, 200 ms later, the shift is computed from the real content height.
        if (needAgainRegisterSoftInputChangedListener) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    var allListHeight = 0
                    val itemCount = chatAdapter!!.itemCount
                    if (itemCount > 0) {
                        for (index in 0 until itemCount) {
                            // Only attached rows have a view. Off-screen positions return null and
                            // add nothing. Each counted row adds its height plus 19.5 dp of
                            // spacing.
                            val itemView = linearLayoutManager!!.findViewByPosition(index)
                            if (itemView != null) {
                                allListHeight += itemView.height + ConvertUtils.dp2px(19.5f)
                            }
                        }
                    }
                    // How far the content exceeds the room between the status line and the raised
                    // send bar. Example: rows total 900 px, bar top at 1500, status bottom at 200,
                    // keyboard 600. The room is 1500 - 200 - 600 = 700 and the overflow is 200, so
                    // the list moves up 200 px.
                    val paddingHeight =
                        allListHeight - (findViewById<LinearLayout>(R.id.doctoringBottoLL).top - findViewById<AutoUpdateTimeTextView>(
                            R.id.currentStatus
                        ).bottom - keyboardHeight)
                    // The shift is capped at the keyboard height. An overflow of zero or less, or
                    // one of exactly keyboardHeight, leaves the translation unchanged.
                    if (paddingHeight in 1..keyboardHeight - 1) {
                        val animator = ObjectAnimator.ofFloat(
                            findViewById<RecyclerView>(R.id.chatRecyclerView),
                            "translationY",
                            -paddingHeight.toFloat()
                        )
                        animator.duration = 200
                        animator.start()
                    } else if (paddingHeight > keyboardHeight) {
                        val animator = ObjectAnimator.ofFloat(
                            findViewById<RecyclerView>(R.id.chatRecyclerView),
                            "translationY",
                            -keyboardHeight.toFloat()
                        )
                        animator.duration = 200
                        animator.start()
                    }
                }
            }, 200)
        }
    }

    private fun setWaitDoctorClick() {
        findViewById<TextView>(R.id.startChat).setOnClickListener {
            // 确认接诊
            confirmDialog()
        }
        findViewById<TextView>(R.id.refuseChat).setOnClickListener {
            // 拒绝接诊
            noChatDialog()
        }
    }

    /**
     * Wires the active chat: pull-to-refresh for older history, the picture button and the text
     * send button.
     */
    private fun setDoctoringClick() {
        // A pull sets loadMore so that the history callbacks prepend rows instead of replacing
        // them.
        findViewById<SmartRefreshLayout>(R.id.chatRefreshLayout).setOnRefreshListener {
            loadMore = true
            if (mOrderDetailBean.data.order.type == 1) {
                getTXChatHistory()
            } else {
                // Server history pages upward. page is incremented before the request and
                // decremented again in requestFailure. Before a first load has succeeded there is
                // no list to page, so the pull loads the first page again.
                if (chatAdapter == null) loadMore = false else page++
                getChatHistory()
            }
        }
        // Permission comes first, then the picker. dealSelectPic repeats the end-of-chat, login
        // and permission checks.
        findViewById<ImageView>(R.id.sendPicImage).setOnClickListener {
            requestPermission(object : PermissionCallback {
                override fun onPermissionComplete() {
                    dealSelectPic()
                }
            })
        }
        // Sending is refused when this doctor's chat time is over, when IM is not logged in, or
        // when the text is empty.
        findViewById<TextView>(R.id.doSendButton).setOnClickListener {
            if (endChatForDoctor()) {
                BuguToastUtils.showShort("聊天已结束，不可继续回复")
                return@setOnClickListener
            }
            if (!loginImSuccess) {
                BuguToastUtils.showShort("发送失败")
                return@setOnClickListener
            }
            val mSendText = findViewById<EditText>(R.id.inputSendTextEdit).text
            if (TextUtils.isEmpty(mSendText.toString())) {
                BuguToastUtils.showShort("还没有填写任何内容呢")
                return@setOnClickListener
            }
            // The row is added and the input cleared only on success, so a failed send keeps the
            // typed text.
            V2TIMManager.getInstance().sendC2CTextMessage(
                mSendText.toString(), mOrderDetailBean.data.ten_order.to_user,
                object : V2TIMValueCallback<V2TIMMessage> {
                    override fun onError(code: Int, desc: String?) {
                        LogUtils.e("V2TIMManager sendC2CTextMessage onError:${code},msg:${desc}")
                        BuguToastUtils.showShort("发送失败")
                    }

                    override fun onSuccess(t: V2TIMMessage?) {
                        LogUtils.e("V2TIMManager sendC2CTextMessage onSuccess:text:${mSendText.toString()}," +
                                "to_user:${mOrderDetailBean.data.ten_order.to_user}")
                        addMsgToChatList(1, mSendText.toString(), null)
                        mSendText.clear()
                    }
                })
        }
    }

    /**
     * Opens Matisse for a single image, without camera capture, using request code 1; the result
     * arrives in onActivityResult.
     */
    fun dealSelectPic() {
        if (endChatForDoctor()) {
            BuguToastUtils.showShort("聊天已结束，不可继续回复")
            return
        }
        if (!loginImSuccess) {
            BuguToastUtils.showShort("发送失败")
            return
        }
        if (!isCanReadExternalStorage) {
            BuguToastUtils.showShort("请先允许读写权限")
            return
        }
        Matisse.from(this)
            .choose(MimeType.ofImage())
            .capture(false)
            .captureStrategy(CaptureStrategy(true, "com.lanneto.doctor.fileprovider"))
            .countable(true)
            .maxSelectable(1).gridExpectedSize(
                resources.getDimensionPixelSize(R.dimen.grid_expected_size)
            )
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85f)
            .imageEngine(GlideEngine())
            .showPreview(false)
            .forResult(1)
    }

    /**
     * True once the clock reaches order_end_time, parsed with the default pattern of TimeUtils; it
     * picks the ended label over the countdown.
     */
    private fun endChatForUi(): Boolean {
        if (System.currentTimeMillis() >= TimeUtils.string2Millis(mOrderDetailBean.data.order.order_end_time)) {
            return true
        }
        return false
    }

    // 过期时间 ，仅对当前医生有这个概念
    private fun endChatForDoctor(): Boolean {
        // Same test against chat_end_time. It gates both send paths and hides the send bar in
        // initDoctoring.
        if (System.currentTimeMillis() >= TimeUtils.string2Millis(mOrderDetailBean.data.order.chat_end_time)) {
            return true
        }
        return false
    }

    // 腾讯IM历史消息
    private lateinit var v2TIMMessages: List<V2TIMMessage>

    // 获取腾讯IM聊天记录
    private fun getTXChatHistory() {
        // When loading more, the anchor is the last message of the previous batch.
        // getC2CHistoryMessageList returns newest first, so that is the oldest message seen.
        // Without an earlier batch (the first fetch failed or was empty) the pull fetches afresh.
        var lastMsg: V2TIMMessage? = null
        if (!::v2TIMMessages.isInitialized) loadMore = false
        if (loadMore) {
            lastMsg = v2TIMMessages.get(v2TIMMessages.size - 1)
        }
        LogUtils.e("getC2CHistoryMessageList:${mOrderDetailBean.data.ten_order.to_user}")
        // Asks for msgCountGet messages with the order's to_user, older than lastMsg; a null
        // lastMsg starts from the newest message.
        V2TIMManager.getMessageManager().getC2CHistoryMessageList(
            mOrderDetailBean.data.ten_order.to_user,
            msgCountGet,
            lastMsg,
            object : V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onSuccess(t: List<V2TIMMessage>?) {
                    // The refresh indicator is stopped on both outcomes.
                    findViewById<SmartRefreshLayout>(R.id.chatRefreshLayout).finishRefresh()
                    if (t != null && t.size > 0) {
                        // 记录消息，加载更多时使用
                        v2TIMMessages = t
                        // transTxListToChatList reads loadMore to choose between prepending and
                        // rebuilding.
                        transTxListToChatList(t)
                    } else {
                        // An empty result ends the current pull. The same toast also appears on an
                        // empty first load.
                        BuguToastUtils.showShort("没有更多消息了")
                        loadMore = false
                        // An empty first load still gets the list, so messages sent or received now show.
                        if (chatAdapter == null) initRecyclerView()
                    }
                }

                // A failed fetch leaves the list as it was.
                override fun onError(code: Int, desc: String?) {
                    findViewById<SmartRefreshLayout>(R.id.chatRefreshLayout).finishRefresh()
                    LogUtils.e("getC2CHistoryMessageList 失败，code:${code},msg:${desc}")
                    loadMore = false
                }
            })
    }

    /**
     * Kept so that listenerMsg registers only once and onDestroy removes exactly these listeners.
     */
    private var v2TIMSimpleMsgListener: V2TIMSimpleMsgListener? = null
    private var v2TIMAdvancedMsgListener: V2TIMAdvancedMsgListener? = null

    // 监听消息
    private fun listenerMsg() {
        // Registered once: a reload of the order comes here again, and the listeners read the
        // current order.
        if (v2TIMSimpleMsgListener != null) return

        // 监听文字消息
        v2TIMSimpleMsgListener = object : V2TIMSimpleMsgListener() {
            // Text from any user arrives here. Only a sender equal to the order's to_user adds a
            // type-0 row and marks the conversation read.
            override fun onRecvC2CTextMessage(
                msgID: String?,
                sender: V2TIMUserInfo?,
                text: String?
            ) {
                super.onRecvC2CTextMessage(msgID, sender, text)
                LogUtils.e("receive text:$text,sender:${sender?.userID},orderId:${mOrderDetailBean.data.order.order_id}")
                if (mOrderDetailBean.data.ten_order.to_user.equals(sender?.userID)) {
                    LogUtils.e("addMsgToList")
                    addMsgToChatList(0, text, null)
                    markMessage()
                }
            }
        }
        V2TIMManager.getInstance().addSimpleMsgListener(v2TIMSimpleMsgListener)

        // 监听高级类型消息
        v2TIMAdvancedMsgListener = object : V2TIMAdvancedMsgListener() {
            // Every new message arrives here, text included. Rows are added only for images, while
            // markMessage runs for every message from to_user.
            override fun onRecvNewMessage(v2TIMMessage: V2TIMMessage?) {
                super.onRecvNewMessage(v2TIMMessage)
                if (!mOrderDetailBean.data.ten_order.to_user.equals(v2TIMMessage?.userID)) {
                    return
                }
                // 图片消息
                if (v2TIMMessage!!.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE) {
                    val v2TIMImageElem = v2TIMMessage.imageElem
                    // Only the original-size image of each image element is used; the other image
                    // types are skipped.
                    v2TIMImageElem.imageList.forEach { image ->
                        if (image.type != V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN) {
                            return@forEach
                        }
                        // Files go under the app data directory, /data/data/<package>/chatImage;
                        // mkdir creates that single folder.
                        val chatImagePath =
                            "${Environment.getDataDirectory().path}/data/${packageName}/chatImage"
                        val picFile = File(chatImagePath)
                        if (!picFile.exists()) {
                            picFile.mkdir()
                        }
                        // The file name is the doctor's IM user followed by the image uuid. A
                        // repeated delivery therefore finds the file and adds the row without
                        // downloading again.
                        val imgPath = "$chatImagePath/${mOrderDetailBean.data.ten_order.im_user}${image.uuid}"
                        if (!File(imgPath).exists()) {
                            image.downloadImage(
                                imgPath, object : V2TIMDownloadCallback {
                                    override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo?) {
                                    }

                                    override fun onSuccess() {
                                        addMsgToChatList(3, null, imgPath)
                                    }

                                    override fun onError(code: Int, desc: String?) {
                                        LogUtils.e("downloadImage onError,code:$code,msg:$desc")
                                    }
                                }
                            )
                        } else {
                            addMsgToChatList(3, null, imgPath)
                        }
                    }
                }
                markMessage()
            }
        }
        V2TIMManager.getMessageManager().addAdvancedMsgListener(v2TIMAdvancedMsgListener)
    }


    /**
     * Non-cancelable accept dialog that reuses dialog_yinsi. Confirm hands the dialog to
     * AgreeStartChatCallback through agreeStartChat; close and cancel just dismiss it.
     */
    private fun confirmDialog() {
        val dialog = MaterialDialog(this)
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_yinsi, null, false)

        view.findViewById<TextView>(R.id.dialogTitle).text = "提示"

        val dialogContent = view.findViewById<TextView>(R.id.dialogContent)
        dialogContent.gravity = Gravity.CENTER
        dialogContent.text = "是否确认接诊？"

        view.findViewById<TextView>(R.id.dialogConfirmText).text = "确定"
        view.findViewById<TextView>(R.id.dialogConfirmText).setOnClickListener {
            // 确认接诊
            agreeStartChat(dialog)
        }
        view.findViewById<TextView>(R.id.dialogCancelText).text = "取消"
        view.findViewById<TextView>(R.id.dialogCancelText).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<ImageView>(R.id.dialogClose).setOnClickListener {
            dialog.dismiss()
        }
        dialog.customView(view = view)
        dialog.show()
    }

    /**
     * Sends a JSON body holding only order_id to agreeChat; the callback receives the dialog and
     * this activity.
     */
    private fun agreeStartChat(yinsiDialog: MaterialDialog) {
        val params = JSONObject()
        params.put("order_id", mOrderId)
        RequestManager.agreeChat(params.toString(), AgreeStartChatCallback(yinsiDialog, this))
    }

    /**
     * The chosen refusal reason id, or -1 for none; it is reset each time the refuse dialog opens.
     */
    private var reasonId = 0

    /**
     * Refusal dialog. The first two reasons of the order fill two toggle buttons, a proxy text
     * reveals a free-text field, and agree submits. Tapping an unselected button selects it and
     * clears the other; tapping the selected one clears it.
     */
    private fun noChatDialog() {
        val dialog = MaterialDialog(this)
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_nochat, null, false)
        view.findViewById<ImageView>(R.id.dialogClose).setOnClickListener {
            dialog.dismiss()
        }
        dialog.customView(view = view)
        dialog.show()
        // 拒绝原因选择
        val button1 = view.findViewById<Button>(R.id.reason1)
        // The buttons keep their layout text when the order has fewer reasons.
        if (mOrderDetailBean.data.reason.size > 0) {
            button1.text = "${mOrderDetailBean.data.reason[0].reason}"
        }
        val button2 = view.findViewById<Button>(R.id.reason2)
        if (mOrderDetailBean.data.reason.size > 1) {
            button2.text = "${mOrderDetailBean.data.reason[1].reason}"
        }
        val editText = view.findViewById<EditText>(R.id.reason3)
        val textView = view.findViewById<TextView>(R.id.reason3Proxy)
        reasonId = -1
        button1.setOnClickListener {
            if (reasonId == mOrderDetailBean.data.reason[0].reason_id) {
                reasonId = -1
                button1.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, 0, 0
                )
                button1.setTextColor(resources.getColor(R.color.c_51565A))
            } else {
                reasonId = mOrderDetailBean.data.reason[0].reason_id
                button1.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.mipmap.ic_right, 0
                )
                button2.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, 0, 0
                )
                button1.setTextColor(resources.getColor(R.color.c_199AE4))
                button2.setTextColor(resources.getColor(R.color.c_51565A))
            }
            KeyboardUtils.hideSoftInput(editText)
        }
        button2.setOnClickListener {
            if (reasonId == mOrderDetailBean.data.reason[1].reason_id) {
                reasonId = -1
                button2.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, 0, 0
                )
                button2.setTextColor(resources.getColor(R.color.c_51565A))
            } else {
                reasonId = mOrderDetailBean.data.reason[1].reason_id
                button1.setTextColor(resources.getColor(R.color.c_51565A))
                button2.setTextColor(resources.getColor(R.color.c_199AE4))
                button1.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, 0, 0
                )
                button2.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.mipmap.ic_right, 0
                )
                KeyboardUtils.hideSoftInput(editText)
            }
        }
        textView.setOnClickListener {
            editText.visibility = View.VISIBLE
            textView.visibility = View.GONE
            KeyboardUtils.showSoftInput()
        }

        view.findViewById<TextView>(R.id.refuse).setOnClickListener {
            dialog.dismiss()
        }
        // Needs a picked reason or typed text. Example: reason id 5 plus the text "x" sends
        // order_id, reason_id 5 and reason "x"; text alone sends only order_id and reason.
        view.findViewById<TextView>(R.id.agree).setOnClickListener {
            if (reasonId == -1 && TextUtils.isEmpty(editText.text.toString())) {
                BuguToastUtils.showShort("请选择或者填写原因")
                return@setOnClickListener
            }
            val params = JSONObject()
            params.put("order_id", mOrderId)
            if (reasonId == -1) {
                params.put("reason", editText.text.toString())
            } else {
                params.put("reason_id", reasonId)
                if (!TextUtils.isEmpty(editText.text.toString()))
                    params.put("reason", editText.text.toString())
            }
            dialog.dismiss()
            RequestManager.refuseChat(params.toString(), NoChatDialogCallback(this))
        }
    }

    /**
     * Fetches one server page for mOrderId, and loadMore decides between prepending an older page
     * and rebuilding chatList and the adapter. A null data field changes nothing, and a failure
     * undoes the page step of a pull.
     */
    private fun getChatHistory() {
        LogUtils.e("getChatHistory")
        RequestManager.getChatHistory(
            mOrderId!!, page, pageSize,
            object : RequestManager.RequestManagerCallback<ChatHistoryBean> {
                override fun requestSuccess(t: ChatHistoryBean) {
                    super.requestSuccess(t)
                    findViewById<SmartRefreshLayout>(R.id.chatRefreshLayout).finishRefresh()
                    if (t.data != null) {
                        if (loadMore) {
                            addToChatList(t.data.list)
                            chatAdapter!!.notifyDataSetChanged()
                            loadMore = false
                        } else {
                            fillChatList(t.data.list)
                            initRecyclerView()
                        }
                    }
                }

                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    findViewById<SmartRefreshLayout>(R.id.chatRefreshLayout).finishRefresh()
                    BuguToastUtils.showShort("$errorMsg")
                    if (loadMore) page--
                    loadMore = false
                }
            })
    }

    // 腾讯IM消息转换为聊天记录格式，由旧到新排列
    private fun transTxListToChatList(v2TIMMessages: List<V2TIMMessage>) {
        // Maps each IM message to the server row shape so that the same builders handle both
        // sources. Iterating from the end turns the newest-first batch into oldest-first order.
        val tempList = mutableListOf<ChatHistoryBean.DataBean.ListBean>()
        val size = v2TIMMessages.size
        for (i in size - 1 downTo 0) {
            val listBean = ChatHistoryBean.DataBean.ListBean()
            listBean.from_account = v2TIMMessages[i].message.senderUserID
            listBean.to_account = v2TIMMessages[i].message.receiverUserID
            listBean.id = v2TIMMessages[i].message.msgID
            // timestamp is in seconds, like the server's msg_time, which the builders multiply by
            // 1000.
            listBean.msg_time = v2TIMMessages[i].timestamp
            // Every non-text message is read as an image and keeps its first image URL.
            if (v2TIMMessages[i].elemType == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT) {
                listBean.type = 1
                listBean.msg_body = v2TIMMessages[i].textElem.text
            } else {
                listBean.type = 2
                listBean.msg_body =
                    v2TIMMessages[i].imageElem.imageList[0].url
            }
            tempList.add(listBean)
        }
        if (loadMore) {
            addToChatList(tempList)
            chatAdapter!!.notifyDataSetChanged()
            loadMore = false
        } else {
            fillChatList(tempList)
            initRecyclerView()
        }
    }

    /**
     * Prepends an older page. Example: 5 new rows take positions 0 to 4, the earlier content
     * starts at 5, and the view scrolls to position 6.
     */
    private fun addToChatList(list: List<ChatHistoryBean.DataBean.ListBean>) {
        val newList = copyFillChatList(list, mutableListOf())
        chatList.addAll(0, newList)
        chatAdapter!!.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.chatRecyclerView).scrollToPosition(newList.size + 1)
    }

    /**
     * Same grouping as fillChatList, but into newList: it leaves chatList alone and adds to
     * timeTypeItemCount instead of resetting it.
     */
    private fun copyFillChatList(
        list: List<ChatHistoryBean.DataBean.ListBean>, newList: MutableList<ChatContentBean>
    ): List<ChatContentBean> {
        // Indexes that already have their time header. The loop revisits an index after each
        // continue, so this keeps it to at most one header per message.
        val index = mutableSetOf<Int>()

        // Side of the previous message: 1 for the other party, 2 for the doctor's own IM user.
        var lastType = 1
        var i = 0
        while (i < list.size) {
            val listBean = list[i]
            val chatContentBean = ChatContentBean()
            if (i == 0 && !index.contains(i)) {
                // 第一条，添加时间
                index.add(i)
                timeTypeItemCount++
                chatContentBean.msgType = 2
                chatContentBean.time = listBean.msg_time * 1000
                newList.add(chatContentBean)
                continue
            }
            val currentType = if (listBean.from_account.equals(
                    mOrderDetailBean.data.ten_order.im_user
                )
            ) 2 else 1
            if (lastType != currentType && !index.contains(i)) {
                index.add(i)
                // 发送方变化，先插入时间，同一条消息下一轮再添加
                timeTypeItemCount++
                chatContentBean.msgType = 2
                chatContentBean.time = listBean.msg_time * 1000
                newList.add(chatContentBean)
                continue
            }
            if (currentType == 1) {
                if (listBean.type == 1) {
                    chatContentBean.msgType = 0
                    chatContentBean.content = listBean.msg_body
                } else {
                    chatContentBean.msgType = 3
                    chatContentBean.picUrl = listBean.msg_body
                }
            } else {
                if (listBean.type == 1) {
                    chatContentBean.msgType = 1
                    chatContentBean.content = listBean.msg_body
                } else {
                    chatContentBean.msgType = 4
                    chatContentBean.picUrl = listBean.msg_body
                }
            }
            newList.add(chatContentBean)
            i++
            lastType = currentType
        }
        LogUtils.e("newChatList:${newList.size}")
        return newList
    }

    /**
     * Rebuilds chatList from oldest-first rows, inserting a time header before the first message
     * and wherever the sender changes. Messages from the doctor's own IM user become types 1 and
     * 4, and all others 0 and 3. Example: other, other, own gives header, 0, 0, header, 1, with
     * timeTypeItemCount 2.
     */
    private fun fillChatList(list: List<ChatHistoryBean.DataBean.ListBean>) {
        // A reload of the order (after accepting, or when a countdown ends) refills the list.
        chatList.clear()
        timeTypeItemCount = 0
        val index = mutableSetOf<Int>()

        var lastType = 1
        var i = 0
        while (i < list.size) {
            val listBean = list[i]
            val chatContentBean = ChatContentBean()
            // i stays 0 after this continue, and the index set then lets the message itself
            // through. Because a header already exists, a first message from the doctor gets no
            // second header.
            if (i == 0 && !index.contains(i)) {
                // 第一条，添加时间
                index.add(i)
                timeTypeItemCount++
                chatContentBean.msgType = 2
                chatContentBean.time = listBean.msg_time * 1000
                chatList.add(chatContentBean)
                continue
            }
            val currentType = if (listBean.from_account.equals(mOrderDetailBean.data.ten_order.im_user)) 2 else 1
            if (lastType != currentType && !index.contains(i)) {
                index.add(i)
                // 发送方变化，先插入时间，同一条消息下一轮再添加
                timeTypeItemCount++
                chatContentBean.msgType = 2
                chatContentBean.time = listBean.msg_time * 1000
                chatList.add(chatContentBean)
                continue
            }
            // Row type by side and content: source type 1 is text, and any other type is a picture
            // URL.
            if (currentType == 1) {
                if (listBean.type == 1) {
                    chatContentBean.msgType = 0
                    chatContentBean.content = listBean.msg_body
                } else {
                    chatContentBean.msgType = 3
                    chatContentBean.picUrl = listBean.msg_body
                }
            } else {
                if (listBean.type == 1) {
                    chatContentBean.msgType = 1
                    chatContentBean.content = listBean.msg_body
                } else {
                    chatContentBean.msgType = 4
                    chatContentBean.picUrl = listBean.msg_body
                }
            }
            chatList.add(chatContentBean)
            i++
            lastType = currentType
        }
        LogUtils.e("chatListSize:${chatList.size}")
    }

    /**
     * Creates a fresh layout manager and adapter over chatList and jumps to the last row. It runs
     * after every full load, so it also marks the conversation read for statuses 310 and 400 and
     * registers the soft-input listener.
     */
    private fun initRecyclerView() {
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager = linearLayoutManager
        chatAdapter = ChatAdapter()
        findViewById<RecyclerView>(R.id.chatRecyclerView).adapter = chatAdapter
        findViewById<RecyclerView>(R.id.chatRecyclerView).scrollToPosition(chatAdapter!!.itemCount - 1)
        // 接诊中或已结束的订单标记消息已读
        when (mOrderDetailBean.data.order.order_status) {
            310 -> {
                markMessage()
            }
            400 -> {
                markMessage()
            }
        }
        // On each keyboard change the send bar moves up by the reported height, and back to the
        // offset when the height is 0. With four or more message rows the list moves by the same
        // amount; with fewer, the move waits for addMsgToChatList.
        KeyboardUtils.registerSoftInputChangedListener(this,
            KeyboardUtils.OnSoftInputChangedListener { height ->
                if (chatAdapter == null) {
                    return@OnSoftInputChangedListener
                }
                keyboardHeight = height
                val animator = ObjectAnimator.ofFloat(
                    findViewById<LinearLayout>(R.id.doctoringBottoLL),
                    "translationY",
                    shiPeiHarmonyHeight - height.toFloat()
                ).apply {
                    duration = 200
                }
                animator.start()
                // Counts only message rows; for example, 6 rows with 2 headers give 4, which moves
                // the list.
                if (chatAdapter!!.itemCount - timeTypeItemCount >= 4) {
                    // 消息较多，列表随键盘一起上移
                    needAgainRegisterSoftInputChangedListener = false
                    val animator2 = ObjectAnimator.ofFloat(
                        findViewById<RecyclerView>(R.id.chatRecyclerView),
                        "translationY",
                        shiPeiHarmonyHeight - height.toFloat()
                    ).apply {
                        duration = 200
                    }
                    animator2.start()
                } else {
                    // 消息较少，添加消息后再计算列表上移距离
                    needAgainRegisterSoftInputChangedListener = true
                }
            })
    }

    /**
     * Marks the C2C conversation with to_user as read, then calls BadgeUtils.updateBadge; errors
     * are only logged.
     */
    private fun markMessage() {
        // 标记消息已读
        V2TIMManager.getMessageManager()
            .markC2CMessageAsRead(
                mOrderDetailBean.data.ten_order.to_user,
                object : V2TIMCallback {
                    override fun onSuccess() {
                        LogUtils.e("mark success:${mOrderDetailBean.data.ten_order.to_user}")
                        BadgeUtils.updateBadge(this@ChatActivity)
                    }

                    override fun onError(code: Int, desc: String?) {
                        LogUtils.e("mark error")
                    }
                })
    }

    /**
     * Common base so that one adapter can return every row holder.
     */
    abstract class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ChatSendViewHolder(itemView: View) : ChatViewHolder(itemView) {
        val sendText: TextView = itemView.findViewById(R.id.sendText)
        val sendHead: CircleImageView = itemView.findViewById(R.id.sendHead)
    }

    class ChatReceiveViewHolder(itemView: View) : ChatViewHolder(itemView) {
        val receiveText: TextView = itemView.findViewById(R.id.receiveText)
        val receiveHead: CircleImageView = itemView.findViewById(R.id.receiveHead)
    }

    class ChatSendPicViewHolder(itemView: View) : ChatViewHolder(itemView) {
        val sendPic: ImageView = itemView.findViewById(R.id.sendPic)
        val sendHead: CircleImageView = itemView.findViewById(R.id.sendHead)
    }

    class ChatReceivePicViewHolder(itemView: View) : ChatViewHolder(itemView) {
        val receivePic: ImageView = itemView.findViewById(R.id.receivePic)
        val receiveHead: CircleImageView = itemView.findViewById(R.id.receiveHead)
    }

    class ChatTimeViewHolder(itemView: View) : ChatViewHolder(itemView) {
        val timeText: TextView = itemView.findViewById(R.id.time)
    }

    /**
     * Adapter over chatList; the view type of each row is its msgType.
     */
    inner class ChatAdapter : RecyclerView.Adapter<ChatViewHolder>() {
        @SuppressLint("SimpleDateFormat")
        val simpleDateFormat = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss")
        /**
         * Screen width less twice 65 dp (15 + 40 + 10). Example: 1080 px at 3x density leaves 1080
         * - 390 = 690 px, which gives maxWidth 517 and minWidth 345.
         */
        val canUseWidth =
            ScreenUtils.getAppScreenWidth() - (ConvertUtils.dp2px(15f) + ConvertUtils.dp2px(40f) + ConvertUtils.dp2px(10f)) * 2
        val maxWidth = canUseWidth * 3 / 4
        var minWidth = canUseWidth / 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
            // Layouts by type: 0 item_send, 1 item_receive, 2 item_time, 3 item_send_pic, 4
            // item_receive_pic. Unknown types use item_send.
            return when (viewType) {
                0 -> {
                    val inflate = LayoutInflater.from(this@ChatActivity)
                        .inflate(R.layout.item_send, parent, false)
                    return ChatSendViewHolder(inflate)
                }
                1 -> {
                    val inflate = LayoutInflater.from(this@ChatActivity)
                        .inflate(R.layout.item_receive, parent, false)
                    return ChatReceiveViewHolder(inflate)
                }
                3 -> {
                    val inflate = LayoutInflater.from(this@ChatActivity)
                        .inflate(R.layout.item_send_pic, parent, false)
                    return ChatSendPicViewHolder(inflate)
                }
                4 -> {
                    val inflate = LayoutInflater.from(this@ChatActivity)
                        .inflate(R.layout.item_receive_pic, parent, false)
                    return ChatReceivePicViewHolder(inflate)
                }
                2 -> {
                    val inflate = LayoutInflater.from(this@ChatActivity)
                        .inflate(R.layout.item_time, parent, false)
                    return ChatTimeViewHolder(inflate)
                }
                else -> {
                    val inflate = LayoutInflater.from(this@ChatActivity)
                        .inflate(R.layout.item_send, parent, false)
                    return ChatSendViewHolder(inflate)
                }
            }

        }

        override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
            when (getItemViewType(position)) {
                // Types 0 and 3 show the order's user_avatar, and types 1 and 4 show the
                // doctor_avatar, each with the same placeholder and error image.
                0 -> {
                    holder as ChatSendViewHolder
                    holder.sendText.text = chatList[position].content
                    Glide.with(this@ChatActivity)
                        .load("${mOrderDetailBean.data.ten_order.user_avatar}")
                        .error(R.mipmap.bugu_dongtai)
                        .placeholder(R.mipmap.bugu_dongtai)
                        .into(holder.sendHead)
                }
                1 -> {
                    holder as ChatReceiveViewHolder
                    holder.receiveText.text = chatList[position].content
                    Glide.with(this@ChatActivity)
                        .load("${mOrderDetailBean.data.doctor.doctor_avatar}")
                        .error(R.mipmap.bugu_dongtai)
                        .placeholder(R.mipmap.bugu_dongtai)
                        .into(holder.receiveHead)
                }
                3 -> {
                    Glide.with(this@ChatActivity)
                        .asBitmap()
                        .load("${chatList[position].picUrl}")
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap, transition: Transition<in Bitmap>?
                            ) {
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {

                            }
                        })

                    Glide.with(this@ChatActivity).load("${chatList[position].picUrl}")
                        .into((holder as ChatSendPicViewHolder).sendPic)
                    Glide.with(this@ChatActivity)
                        .load("${mOrderDetailBean.data.ten_order.user_avatar}")
                        .error(R.mipmap.bugu_dongtai)
                        .placeholder(R.mipmap.bugu_dongtai)
                        .into(holder.sendHead)
                    // Tapping opens a one-image preview with a close button; the click reads
                    // chatList at the position it was bound to.
                    holder.sendPic.setOnClickListener {
                        ImagePreview
                            .getInstance()
                            .setContext(this@ChatActivity)
                            .setIndex(0)
                            .setShowCloseButton(true)
                            .setImage("${chatList[position].picUrl}")
                            .start()
                        ImagePreview.getInstance().setShowDownButton(false)
                    }
                }
                4 -> {
                    Glide.with(this@ChatActivity)
                        .asBitmap()
                        .load("${chatList[position].picUrl}")
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap, transition: Transition<in Bitmap>?
                            ) {

                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })

                    Glide.with(this@ChatActivity)
                        .load("${chatList[position].picUrl}")
                        .into((holder as ChatReceivePicViewHolder).receivePic)
                    Glide.with(this@ChatActivity)
                        .load("${mOrderDetailBean.data.doctor.doctor_avatar}")
                        .error(R.mipmap.bugu_dongtai)
                        .placeholder(R.mipmap.bugu_dongtai)
                        .into(holder.receiveHead)
                    holder.receivePic.setOnClickListener {
                        ImagePreview
                            .getInstance()
                            .setContext(this@ChatActivity)
                            .setIndex(0)
                            .setShowCloseButton(true)
                            .setImage("${chatList[position].picUrl}")
                            .start()
                        ImagePreview.getInstance().setShowDownButton(false)
                    }
                }
                // Header rows store milliseconds, and the format shows the date down to seconds.
                2 -> {
                    holder as ChatTimeViewHolder
                    holder.timeText.text =
                        simpleDateFormat.format(chatList[position].time).toString()
                }
            }
        }

        override fun getItemCount(): Int {
            return chatList.size
        }

        override fun getItemViewType(position: Int): Int {
            return chatList[position].msgType
        }

    }
}
