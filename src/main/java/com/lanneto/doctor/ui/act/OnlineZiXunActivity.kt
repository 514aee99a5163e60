/*
 * Shows a doctor's consultation orders in three swipeable tabs, indexed 0 to 2. Each tab's page
 * holds a list, an empty-state message or a retry view. Startup goes through handlePushClick: with
 * no token it opens login; otherwise it posts to handler at once or, when launched with push extra
 * data, fetches base info first. The handler message sets up the top bar, the pager and the
 * refresh listeners. loadData fetches one page of orders for currentPage through the shared page,
 * isLoadMore and mOrderListData fields, then rebuilds the current tab or appends to its adapter.
 * Tapping an order starts the IM SDK if needed, then opens the chat for that order.
 */
package com.lanneto.doctor.ui.act

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.BuguApplication
import com.lanneto.doctor.R
import com.lanneto.doctor.adapter.ViewPagerAdapter
import com.lanneto.doctor.bean.BaseInfoBean
import com.lanneto.doctor.bean.OrderListBean
import com.lanneto.doctor.custome_interface.BuguOnPageChangeListener
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BadgeUtils
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.CHAT
import com.lanneto.doctor.utils.DP
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.baseInfoBean
import com.lanneto.doctor.view.AutoUpdateTimeTextView
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import kotlinx.android.synthetic.main.activity_online_zi_xun.*

import java.text.SimpleDateFormat

/**
 * Pages are one LinearLayout per tab in mPageList, built by initViewPager. loadData's callbacks
 * write into mPageList[currentPage], so initViewPager must have run before any load returns.
 */
class OnlineZiXunActivity : BaseActivity() {
    /**
     * onResume sets this to true when MainActivity is in the application's activity list, and
     * nothing in onResume sets it back. setHaveMainPage is the only other writer. While it is
     * false, each resume fetches base info again.
     */
    private var haveMainPage: Boolean = false
    private lateinit var mPageList: ArrayList<LinearLayout>
    /**
     * False only between a launch with push extra data and the first handler message. While it is
     * false, onResume skips its load because handler will do it, and handler then sets it back to
     * true.
     */
    private var resumeLoadData: Boolean = true

    /**
     * 1-based page number sent to getOrderList. resetLoadDataPage sets it to 1 on refresh, tab
     * change and new intent. Load-more raises it, and it is lowered again when that load-more
     * fails or returns nothing.
     */
    private var page = 1
    private var pageSize = 10

    /**
     * Tab indexes match the order of pages in mPageList and the ViewPager items. They pick the
     * status code in loadData and the row layout in onBindViewHolder.
     */
    private var waitDoctorPageIndex = 0
    private var doctoringPageIndex = 1
    private var doneDoctorPageIndex = 2
    private var currentPage = waitDoctorPageIndex
    /**
     * True only when launched with push extra data; back navigation then also opens MainActivity
     * if the application's second condition holds.
     */
    private var openMainPage = false
    /**
     * Copied from baseInfoBean in updateTitle. It stays empty until a fresh load returns data, and
     * row taps are refused while it is empty.
     */
    private var mImAppId = ""

    companion object {
        /**
         * Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
         * Activity.
         */
        fun forward(context: Context) {
            val intent = Intent(context, OnlineZiXunActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private lateinit var mOnlineAdapter: OnlineAdapter
    /**
     * Holds the data of the latest fresh load that returned a data object. It is lateinit, so the
     * badges and a new adapter may read it only after such a load.
     */
    private lateinit var mOrderListData: OrderListBean.DataBean
    /**
     * Tells loadData's callbacks whether the request in flight appends a page. The load-more
     * listener sets it, and the callbacks clear it when that request ends.
     */
    private var isLoadMore = false

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            dealStatus()
            initViewPager()
            // A pull-to-refresh restarts the current tab at page 1.
            refreshLayout.setOnRefreshListener {
                resetLoadDataPage()
                loadData()
            }
            refreshLayout.setOnLoadMoreListener {
                // A tab showing no list (its load failed or was empty) has nothing to add to, so
                // the pull loads it afresh.
                isLoadMore = mPageList[currentPage].getChildAt(0) is RecyclerView
                if (isLoadMore) page++
                loadData()
            }
            // After a push launch onResume skipped its load, so the first message does it.
            if (!resumeLoadData) {
                loadData()
                resumeLoadData = true
            }
            // When no MainActivity is open, onResume fetches base info on each resume, and each
            // success reloads the current tab here.
            if (!haveMainPage) {
                haveMainPage = false
                loadData()
            }
        }
    }

    /**
     * A new intent sent to the running activity goes back to the first tab at page 1. If that tab
     * is already showing it loads at once. Otherwise changing currentItem fires onPageSelected,
     * which sets currentPage and loads, so one request is made either way.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        LogUtils.e("online onNewIntent")
        resetLoadDataPage()
        if (onlineZiXunViewPager.currentItem == 0) {
            loadData()
        } else {
            onlineZiXunViewPager.currentItem = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_zi_xun)
        handlePushClick()
    }

    /**
     * 请求基础信息，成功后初始化页面
     */
    fun getBaseInfo() {
        showLoading()
        // The token is sent as stored. Success puts the result in the shared baseInfoBean that
        // updateTitle later reads, then posts to handler. Failure shows the error and closes the
        // activity.
        var token = SPUtils.getInstance().getString("token")
        RequestManager.getBaseInfo(token, object : RequestManager.RequestManagerCallback<BaseInfoBean> {
            override fun requestSuccess(t: BaseInfoBean) {
                super.requestSuccess(t)
                dismissLoading()
                baseInfoBean = t
                handler.sendEmptyMessage(1)
            }

            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                BuguToastUtils.showShort(errorMsg)
                finish()
            }
        })
    }

    /**
     * extra is the intent's data URI as a string or, when that is empty, the JMessageExtra string
     * from the extras. Without a token it opens login and posts no handler message, so the pager
     * is never built. With no extra it posts to handler at once; with an extra it marks a push
     * launch and fetches base info first.
     */
    private fun handlePushClick() {
        val data = intent.data
        var extra: String? = null
        if (data != null) {
            extra = data.toString()
        }

        if (TextUtils.isEmpty(extra)) {
            var bundle = intent.extras
            if (null != bundle) {
                extra = bundle.getString("JMessageExtra")
            }
        }
        // token为空，跳转到登录页面
        if (TextUtils.isEmpty(SPUtils.getInstance().getString("token"))) {
            LoginActivity.forward(this, "")
            return
        }

        if (TextUtils.isEmpty(extra)) {
            handler.sendEmptyMessage(1)
        } else {
            openMainPage = true
            resumeLoadData = false
            getBaseInfo()
        }
    }

    fun getHaveMainPage(): Boolean {
        return haveMainPage
    }

    fun setHaveMainPage(haveMainPage: Boolean) {
        this.haveMainPage = haveMainPage
    }

    /**
     * Set while the IM SDK is starting, so repeated row taps do not start it again. Either connect
     * result clears it.
     */
    var connecting = false

    /**
     * True between onStop and onResume. A countdown that ends during that time neither changes its
     * text nor reloads.
     */
    private var pageStop = false
    override fun onStop() {
        super.onStop()
        pageStop = true
    }

    override fun onResume() {
        super.onResume()
        pageStop = false
        // Compares class names across the application's tracked activities.
        BuguApplication.context.activitys.forEach {
            if (it.componentName.className == "com.lanneto.doctor.ui.act.MainActivity") {
                haveMainPage = true
            }
        }
        // Without MainActivity, base info is fetched again and the load follows from handler. With
        // it, the load happens here unless a push launch left it to handler.
        if (!haveMainPage) {
            getBaseInfo()
        } else {
            if (resumeLoadData) {
                loadData()
            }
        }
    }

    private fun loadData() {
        showLoading()
        // Status code per tab: tab 0 sends "300", tab 1 "310", tab 2 "400". Any other currentPage
        // keeps "300".
        var current = 300
        if (currentPage == doctoringPageIndex) {
            current = 310
        } else if (currentPage == doneDoctorPageIndex) {
            current = 400
        }
        RequestManager.getOrderList(page, pageSize, current.toString(), object :
            RequestManager.RequestManagerCallback<OrderListBean> {
            override fun requestSuccess(t: OrderListBean) {
                super.requestSuccess(t)
                dismissLoading()
                // Both are called so whichever spinner is running, refresh or load-more, stops.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
                if (isLoadMore) {
                    // An empty next page keeps the shown rows and undoes the increment. Example:
                    // page 2 comes back empty, page returns to 1, and the next pull asks for 2
                    // again.
                    if (t.data == null || t.data!!.list == null || t.data!!.list.size == 0) {
                        BuguToastUtils.showShort("没有更多数据了")
                        page--
                    } else {
                        // Rows go into mOrderListData.list, the list the current tab's adapter
                        // took when showListData built it after the last fresh load.
                        mOrderListData.list.addAll(t.data!!.list)
                        mOnlineAdapter.notifyDataSetChanged()
                    }
                    isLoadMore = false
                } else {
                    // A fresh load replaces the whole list. Load-more only appends to it and
                    // notifies the adapter built by showListData, so a fresh load must succeed
                    // before load-more can add rows. No data object shows the empty page.
                    if (t.data != null) {
                        mOrderListData = t.data
                        // Badges and mImAppId change only on a fresh load that returns a data
                        // object; load-more leaves them as they were.
                        updateTitle()
                    }
                    if (t.data == null || t.data!!.list == null || t.data!!.list.size == 0) {
                        showNoDataPage()
                    } else {
                        showListData()
                    }
                }
            }

            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
                // A failed load-more keeps the rows already shown.
                if (!isLoadMore) showFailurePage()
                // Undoes the load-more listener's increment, so a retried pull requests the same
                // page.
                if (isLoadMore) {
                    page--
                    isLoadMore = false
                }
                BuguToastUtils.showShort(errorMsg)
            }
        })
    }

    /**
     * Replaces the current tab's content with the error layout. Tapping it reloads the same tab at
     * the current page.
     */
    private fun showFailurePage() {
        var linearLayout = mPageList[currentPage]
        linearLayout.removeAllViews()
        linearLayout.setBackgroundColor(resources.getColor(R.color.c_F1F3F6))
        var errorView = LayoutInflater.from(this).inflate(R.layout.layout_error, null)
        errorView.visibility = View.VISIBLE
        errorView.setOnClickListener { loadData() }
        linearLayout.addView(errorView)
    }

    private fun showNoDataPage() {
        var linearLayout = mPageList[currentPage]
        linearLayout.removeAllViews()
        linearLayout.setBackgroundColor(resources.getColor(R.color.c_F1F3F6))
        // Inflated against the tab page without attaching, so its layout params come from the
        // LinearLayout before addView adds it. Tabs 1 and 2 share one message and tab 0 has its
        // own.
        var noDataView = LayoutInflater.from(this).inflate(R.layout.layout_no_data, linearLayout, false)
        var desc = noDataView.findViewById<TextView>(R.id.descText)
        if (currentPage == doctoringPageIndex) {
            desc.text = "暂无数据"
        } else if (currentPage == doneDoctorPageIndex) {
            desc.text = "暂无数据"
        } else {
            desc.text = "暂无待接诊患者"
        }
        linearLayout.addView(noDataView)
    }

    /**
     * Each fresh, non-empty load builds a new RecyclerView and adapter for the current tab.
     * mOnlineAdapter then points at this tab's adapter, which later load-more results notify.
     */
    private fun showListData() {
        var linearLayout = mPageList[currentPage]
        linearLayout.removeAllViews()
        linearLayout.setBackgroundColor(resources.getColor(R.color.c_F1F3F6))
        var recyclerView = RecyclerView(this)
        recyclerView.setPadding(DP.dp10, 0, DP.dp10, DP.dp10)
        var manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        mOnlineAdapter = OnlineAdapter()
        recyclerView.adapter = mOnlineAdapter
        linearLayout.addView(recyclerView)
    }

    /**
     * An inner class, so rows can read currentPage, pageStop, connecting and mImAppId and can call
     * loadData and connectIM on the activity.
     */
    inner class OnlineAdapter : RecyclerView.Adapter<OnlineViewHolder>() {

        /**
         * Formats last_chat_time after it is turned from seconds into milliseconds, using the
         * device's default time zone.
         */
        private val simpleDataFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // The list of the load that built this adapter, so another tab's later load does not
        // change the rows this tab's page shows.
        private val list = mOrderListData.list

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnlineViewHolder {
            var itemView =
                LayoutInflater.from(this@OnlineZiXunActivity).inflate(R.layout.item_online, parent, false)
            return OnlineViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: OnlineViewHolder, position: Int) {
            // Binding and getItemCount both read list, taken from mOrderListData when the adapter
            // is made.
            var orderData = list[position]
            holder.customerPhone.text = orderData.mobile
            holder.sexText.text = orderData.sex
            // Only the exact value 男 gets the first background; any other value, empty included,
            // gets the second.
            if ("男" == orderData.sex) {
                holder.sexText.background = resources.getDrawable(R.drawable.corners_circle_199ae4)
            } else {
                holder.sexText.background = resources.getDrawable(R.drawable.corners_circle_f48595)
            }
            holder.ageText.text = orderData.age_new.toString()
            holder.payAmount.text = "￥" + orderData.pay_amount
            holder.descContent.text = orderData.title

            // Rows are recycled, so each bind first hides all three time and unread views, and the
            // tab branch below shows only the ones it needs.
            holder.timeText.visibility = View.INVISIBLE
            holder.timeText1.visibility = View.GONE
            holder.unReadText.visibility = View.GONE

            // 是否免费科室标识
            if (orderData.is_free == 1) {
                holder.isFreeHint.visibility = View.VISIBLE
            } else {
                holder.isFreeHint.visibility = View.GONE
            }
            when (currentPage) {
                waitDoctorPageIndex -> {
                    // 如果当前时间小于待接诊结束时间
                    if (System.currentTimeMillis() < orderData.pay_end_time.times(1000)) {
                        holder.timeText.visibility = View.VISIBLE
                        holder.timeText.setEndTime(orderData.pay_end_time.times(1000))
                        holder.timeText.setCountdownCallback {
                            if (pageStop) {
                                return@setCountdownCallback
                            }
                            holder.timeText.text = "已超时，不可继续接诊"
                            loadData()
                        }
                        holder.timeText.startUpdate()
                    } else {
                        holder.timeText.visibility = View.VISIBLE
                        holder.timeText.text = "已超时，不可继续接诊"
                    }
                }
                doctoringPageIndex -> {
                    holder.timeText1.visibility = View.VISIBLE
                    holder.unReadText.visibility = View.VISIBLE
                    // 格式化时间
                    if (orderData.last_chat_time == 0L) {
                        holder.timeText1.text = ""
                    } else {
                        holder.timeText1.text = "最新回复：" + simpleDataFormat.format(orderData.last_chat_time * 1000)
                    }
                    // Zero unread leaves the label visible but empty.
                    if (orderData.unread_num == 0) {
                        holder.unReadText.text = ""
                    } else {
                        holder.unReadText.text = "${orderData.unread_num}条未读"
                    }
                }
                doneDoctorPageIndex -> {
                    holder.unReadText.visibility = View.VISIBLE
                    if (orderData.unread_num == 0) {
                        holder.unReadText.text = ""
                    } else {
                        holder.unReadText.text = "${orderData.unread_num}条未读"
                    }
                    holder.timeText1.visibility = View.VISIBLE
                    // chat_end_time is shown as received, without formatting.
                    holder.timeText1.text = "结束时间：" + orderData.chat_end_time
                }
            }
            // The listener closes over this position's orderData, and each bind of a recycled row
            // sets a new one.
            holder.itemView.setOnClickListener {
                // 进入图文咨询
                if (connecting) {
                    return@setOnClickListener
                }
                if (!TextUtils.isEmpty(mImAppId)) {
                    connectIM(mImAppId, orderData.order_id)
                } else {
                    BuguToastUtils.showShort("Im appId obtaining , please wait moment retry.")
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }

    /**
     * Looks up each row view once per holder. A missing id makes findViewById return null, and
     * assigning that to these non-null properties throws.
     */
    class OnlineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeText: AutoUpdateTimeTextView = itemView.findViewById(R.id.timeText)
        val timeText1: TextView = itemView.findViewById(R.id.timeText1)
        val unReadText: TextView = itemView.findViewById(R.id.unReadText)
        val customerPhone: TextView = itemView.findViewById(R.id.customerPhone)
        val sexText: TextView = itemView.findViewById(R.id.sexText)
        val ageText: TextView = itemView.findViewById(R.id.ageText)
        val payAmount: TextView = itemView.findViewById(R.id.payAmount)
        val descContent: TextView = itemView.findViewById(R.id.descContent)
        val isFreeHint: TextView = itemView.findViewById(R.id.isFreeHint)
    }

    /**
     * Each call builds three new pages and a new pager adapter, dropping any earlier list or error
     * view. It also adds a page change listener. viewPager and onlineZiXunViewPager are found by
     * the same id.
     */
    private fun initViewPager() {
        LogUtils.e("initViewPager")
        mPageList = ArrayList()
        var index = 0
        // index rises before each add and the loop breaks once it passes 2. Pages are added at 1,
        // 2 and 3, which gives three pages for tab indexes 0 to 2.
        while (true) {
            index++
            var linearLayout = LinearLayout(this)
            linearLayout.orientation = LinearLayout.VERTICAL
            linearLayout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            mPageList.add(linearLayout)
            if (index > 2) {
                break
            }
        }
        var adapter = ViewPagerAdapter(mPageList)
        var viewPager = findViewById<ViewPager>(R.id.onlineZiXunViewPager)
        viewPager.adapter = adapter
        onlineZiXunViewPager.addOnPageChangeListener(object :
            BuguOnPageChangeListener() {
            // currentPage is set first because loadData and the page builders all read it; then
            // page 1 of the new tab loads.
            override fun onPageSelected(position: Int) {
                currentPage = position
                resetLoadDataPage()
                loadData()
            }
        })
        // Setting currentItem to the item already shown does not fire onPageSelected, so tapping
        // the current tab's title does not reload it.
        titl1Area.setOnClickListener { onlineZiXunViewPager.currentItem = waitDoctorPageIndex }
        titl2Area.setOnClickListener { onlineZiXunViewPager.currentItem = doctoringPageIndex }
        titl3Area.setOnClickListener { onlineZiXunViewPager.currentItem = doneDoctorPageIndex }
    }

    /**
     * 更新未读
     */
    private fun updateTitle() {
        // Each badge follows the same rule. Zero hides it but keeps its space, 1 to 99 use a fixed
        // 14dp square, and above 99 it wraps its text with 1dp side padding. Example: 7 shows in a
        // 14dp square, while 120 gets a wider badge.
        var badgeViewSize = ConvertUtils.dp2px(14F)
        if (mOrderListData.unreply_num == 0) {
            title1TextNum.visibility = View.INVISIBLE
        } else {
            var params = title1TextNum.layoutParams
            if (mOrderListData.unreply_num > 99) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                title1TextNum.setPadding(ConvertUtils.dp2px(1F), 0, ConvertUtils.dp2px(1F), 0)
            } else {
                params.height = badgeViewSize
                params.width = badgeViewSize
                title1TextNum.setPadding(0, 0, 0, 0)
            }
            title1TextNum.visibility = View.VISIBLE
            title1TextNum.text = mOrderListData.unreply_num.toString()
        }
        if (mOrderListData.chating_unread_num == 0) {
            title2TextNum.visibility = View.INVISIBLE
        } else {
            var params = title2TextNum.layoutParams
            if (mOrderListData.chating_unread_num > 99) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                title2TextNum.setPadding(ConvertUtils.dp2px(1F), 0, ConvertUtils.dp2px(1F), 0)
            } else {
                params.height = badgeViewSize
                params.width = badgeViewSize
                title2TextNum.setPadding(0, 0, 0, 0)
            }
            title2TextNum.visibility = View.VISIBLE
            title2TextNum.text = mOrderListData.chating_unread_num.toString()
        }
        if (mOrderListData.end_unread_num == 0) {
            title3TextNum.visibility = View.INVISIBLE
        } else {
            var params = title3TextNum.layoutParams
            if (mOrderListData.end_unread_num > 99) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                title3TextNum.setPadding(ConvertUtils.dp2px(1F), 0, ConvertUtils.dp2px(1F), 0)
            } else {
                params.height = badgeViewSize
                params.width = badgeViewSize
                title3TextNum.setPadding(0, 0, 0, 0)
            }
            title3TextNum.visibility = View.VISIBLE
            title3TextNum.text = mOrderListData.end_unread_num.toString()
        }
        // Needs baseInfoBean with data and im_sdk_appid set; the !! throws NullPointerException if
        // any of them is null.
        mImAppId = baseInfoBean?.data?.im_sdk_appid!!
        BadgeUtils.updateBadge(this)
        // Check marks and indicators follow currentPage, so they change only after a fresh load
        // with data, not at the moment the tab changes.
        if (currentPage == waitDoctorPageIndex) {
            title1Text.setChecked(true)
            title2Text.setChecked(false)
            title3Text.setChecked(false)
            indicator1.visibility = View.VISIBLE
            indicator2.visibility = View.GONE
            indicator3.visibility = View.GONE
        } else if (currentPage == doctoringPageIndex) {
            title1Text.setChecked(false)
            title2Text.setChecked(true)
            title3Text.setChecked(false)
            indicator1.visibility = View.GONE
            indicator2.visibility = View.VISIBLE
            indicator3.visibility = View.GONE
        } else if (currentPage == doneDoctorPageIndex) {
            title1Text.setChecked(false)
            title2Text.setChecked(false)
            title3Text.setChecked(true)
            indicator1.visibility = View.GONE
            indicator2.visibility = View.GONE
            indicator3.visibility = View.VISIBLE
        }
    }

    /**
     * Runs on each handler message. The paddingTop check adds the status bar height to topBar only
     * when no top padding is set yet; once a first pass has set a nonzero padding, later passes
     * skip it.
     */
    private fun dealStatus() {
        LogUtils.e("dealStatus")
        if (topBar.paddingTop == 0) {
            // 状态栏适配
            var params = topBar.layoutParams
            params.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this)
            topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
            StatusBarUtils.setTextDark(this, true)
        }

        centerText.text = "图文咨询"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE

        // The back arrow and system back share one rule: after a push launch, MainActivity may be
        // started before this activity finishes.
        leftImage.setOnClickListener {
            if (openMainPage && BuguApplication.context.openMainPageSecondCondition()) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }

        rightArea.visibility = View.VISIBLE
        rightArea.setOnClickListener {
            ShowLawActivity.forward(this, "service_instruction")
        }
    }

    override fun onBackPressed() {
        if (openMainPage && BuguApplication.context.openMainPageSecondCondition()) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        super.onBackPressed()
    }

    private fun resetLoadDataPage() {
        page = 1
    }

    /**
     * When CHAT.IM_INIT_SUCCESS is already set, the chat opens at once. Otherwise the SDK starts
     * with appId parsed as an Int, which throws NumberFormatException for a non-numeric id. Only
     * onConnectSuccess opens the chat, and it also sets the shared flag so later taps skip the
     * start.
     */
    private fun connectIM(appId: String, orderId: String) {
        if (CHAT.IM_INIT_SUCCESS) {
            LogUtils.e("already connected IM forward ChatActivity:$orderId")
            ChatActivity.forward(this, orderId)
        } else {
            connecting = true
            LogUtils.e("connectIM:$orderId")
            var config = V2TIMSDKConfig()
            config.logLevel = V2TIMSDKConfig.V2TIM_LOG_ERROR
            V2TIMManager.getInstance().initSDK(
                this, appId.toInt(), config,
                object : V2TIMSDKListener() {
                    // Connecting leaves connecting set, so taps stay blocked until success or
                    // failure.
                    override fun onConnecting() {}

                    override fun onConnectSuccess() {
                        LogUtils.e("connectIM onConnectSuccess:$orderId")
                        connecting = false
                        CHAT.IM_INIT_SUCCESS = true
                        ChatActivity.forward(this@OnlineZiXunActivity, orderId)
                    }

                    // Clearing connecting lets a later tap start the SDK again.
                    override fun onConnectFailed(code: Int, error: String) {
                        connecting = false
                        BuguToastUtils.showShort("获取聊天信息失败，code:$code,msg:$error")
                    }
                }
            )
        }
    }
}
