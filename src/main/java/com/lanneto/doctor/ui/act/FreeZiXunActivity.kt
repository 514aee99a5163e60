/*
 * Shows two tabs of question lists in a ViewPager. The first tab loads type "unanswered_questions"
 * and the second loads "answered_questions_comment", page by page through RequestManager, inside a
 * refresh and load-more layout. Each tab page is a plain LinearLayout. loadData fills the one at
 * currentPage with a RecyclerView backed by FreeAdapter, or with an empty-state view. Page
 * changes, refreshes, resumes and new intents all go through loadData, and they share currentPage,
 * page and isLoadMore. A push payload in the launching intent can make the screen open on the
 * second tab and start MainActivity when the user leaves.
 */
package com.lanneto.doctor.ui.act

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.BuguApplication
import com.lanneto.doctor.R
import com.lanneto.doctor.adapter.ViewPagerAdapter
import com.lanneto.doctor.bean.AskAnswerBean
import com.lanneto.doctor.bean.PushBean
import com.lanneto.doctor.custome_interface.BuguOnPageChangeListener
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.view.MineDividerItemDecoration
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_free_zi_xun.*

class FreeZiXunActivity : BaseActivity() {

    // Data from the latest fresh load that returned data. A load-more appends to its list, and
    // each new FreeAdapter reads its list when it is built.
    private lateinit var mListData: AskAnswerBean.DataBean
    // One container per tab, indexed by tab position (0 and 1), which matches the ViewPager item
    // index.
    private lateinit var mPageList: ArrayList<LinearLayout>
    // 1-based page number sent with each request. A refresh or a tab change resets it to 1, and
    // load-more moves it up or down by one.
    private var page = 1
    private var pageSize = 10
    // Adapter of the list built most recently by showListData. A load-more notifies only this
    // adapter.
    private lateinit var mFreeAdapter: FreeAdapter
    // Tab indices. FreeAdapter also uses them as its showType and view type values.
    private var waitResolvePageIndex = 0
    private var haveQuestionPageIndex = 1
    // Badge count for the second tab. It is taken from comment_count of
    // "answered_questions_comment" responses only.
    private var title2Count = 0
    // Set by a push with go_type 3. When set, leaving by back key or back icon may start
    // MainActivity first.
    private var openMainPage = false

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance. handlePushClick sets it,
         * initViewPager reads it, and the next onResume clears it.
         */
        var goTypeHave = false
        /**
         * Callers outside an Activity get FLAG_ACTIVITY_NEW_TASK, because Android needs it to
         * start an activity from a non-activity context.
         */
        fun forward(context: Context) {
            Intent(context, FreeZiXunActivity::class.java).apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
            }
        }
    }

    // handlePushClick must run before initViewPager, because goTypeHave decides which tab
    // initViewPager selects. When no token is stored it opens login, but setup here still
    // continues.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_zi_xun)

        handlePushClick()

        dealStatus()
        initViewPager()

        refreshLayout.setOnRefreshListener {
            resetLoadDataPage()
            loadData()
        }
        refreshLayout.setOnLoadMoreListener {
            // page is incremented before the request. If nothing comes back or the request fails,
            // it is decremented again. A tab showing no list (its load failed or was empty) has
            // nothing to add to, so the pull loads it afresh.
            isLoadMore = mPageList[currentPage].getChildAt(0) is RecyclerView
            if (isLoadMore) page++
            loadData()
        }
    }

    // The push payload of the new intent is not read. On the first tab, switching tabs makes the
    // page listener reset page and load. On the second tab, the list reloads with page as it
    // stands.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (freeZiXunViewPager.currentItem == waitResolvePageIndex) {
            freeZiXunViewPager.currentItem = haveQuestionPageIndex
        } else {
            loadData()
        }
    }

    // The payload is taken from the intent's data URI string, or else from the "JMessageExtra"
    // string extra. Nothing happens if neither is present. Without a stored token the user is sent
    // to login and the payload is not parsed.
    private fun handlePushClick() {
        //获取JPush传过来的json数据
        var extra: String? = if (intent.data != null) intent.data.toString() else null
        if (TextUtils.isEmpty(extra) && intent.extras != null) {
            val bundle = intent.extras!!
            extra = bundle.getString("JMessageExtra")
        }


        if (TextUtils.isEmpty(extra)) {
            return
        }
        if (TextUtils.isEmpty(SPUtils.getInstance().getString("token"))) {
            LoginActivity.forward(this, "")
            return
        }
        initGson()
        val pushBean = Gson().fromJson(extra, PushBean::class.java)
        //跳转页面
        if (pushBean.n_extras.go_type == 3) {
            goTypeHave = true
            openMainPage = true
        }
    }

    // The top bar grows by the status-bar height, and gets the same top padding, so its content
    // sits below the status bar.
    private fun dealStatus() {

        val layoutParams = topBar.layoutParams
        layoutParams.height =
            topBar.layoutParams.height + StatusBarUtils.getHeight(this@FreeZiXunActivity)
        topBar.setPadding(0, StatusBarUtils.getHeight(this@FreeZiXunActivity), 0, 0)
        StatusBarUtils.setTextDark(this@FreeZiXunActivity, true)

        centerText.text = "免费咨询"

        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE

        // Same exit path as onBackPressed: MainActivity is started first only when openMainPage is
        // set and openMainPageSecondCondition agrees.
        leftImage.setOnClickListener {
            if (openMainPage && BuguApplication.context.openMainPageSecondCondition()) {
                Intent(this, MainActivity::class.java).apply {
                    startActivity(this)
                }
            }
            finish()
        }

        rightArea.visibility = View.VISIBLE
        rightAreaText.text = "解答须知"

        // Opens ShowLawActivity with the "comment_answer" key.
        rightArea.setOnClickListener {
            ShowLawActivity.forward(this, "comment_answer")
        }
    }

    // When launched from a go_type 3 push and the application condition holds, MainActivity is
    // started before this screen finishes.
    override fun onBackPressed() {
        if (openMainPage && BuguApplication.context.openMainPageSecondCondition()) {
            Intent(this@FreeZiXunActivity, MainActivity::class.java).apply {
                startActivity(this)
            }
        }
        super.onBackPressed()
    }

    private fun initViewPager() {
        mPageList = arrayListOf()
        // Two empty vertical containers, one per tab, serve as ViewPager pages. Each load replaces
        // the views inside the container at currentPage.
        for (index in 0..1) {
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            val lp = ViewGroup.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            layout.layoutParams = lp
            mPageList.add(layout)
        }

        var viewPagerAdapter = ViewPagerAdapter(mPageList)
        freeZiXunViewPager.adapter = viewPagerAdapter
        // This listener is the only code that changes currentPage. Each change resets page to 1
        // and loads the newly shown tab. The tab titles only move the ViewPager, so re-tapping the
        // current title does nothing.
        freeZiXunViewPager.addOnPageChangeListener(object : BuguOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentPage = position
                resetLoadDataPage()
                loadData()
            }
        })
        titl1Area.setOnClickListener {
            freeZiXunViewPager.currentItem = waitResolvePageIndex
        }
        titl2Area.setOnClickListener {
            freeZiXunViewPager.currentItem = haveQuestionPageIndex
        }

        // Changing the item here fires onPageSelected, which already loads the second tab. That is
        // why onResume skips its own load once while goTypeHave is still true.
        if (goTypeHave) {
            freeZiXunViewPager.currentItem = haveQuestionPageIndex
        }


    }

    // Starts at the first tab (0). Property initializers run at construction, before onCreate.
    private var currentPage = waitResolvePageIndex

    // Each resume reloads the current tab with the current page value. This covers the first load
    // after onCreate and the return from a detail screen. The one exception is the first resume
    // after a go_type 3 push, which was already loaded by the page change.
    override fun onResume() {
        super.onResume()
        if (goTypeHave) {
            goTypeHave = false
        } else {
            loadData()
        }

    }

    // Replaces whatever the current tab's container holds with the no-data layout. Its text
    // differs by tab.
    private fun showNoDataPage() {
        val layout = mPageList[currentPage]
        layout.removeAllViews()

        val inflate = LayoutInflater.from(this).inflate(R.layout.layout_no_data, layout, false)
        val tvNoData = inflate.findViewById<TextView>(R.id.textView)
        if (currentPage == waitResolvePageIndex) {
            tvNoData.text = "暂无数据"
        } else if (currentPage == haveQuestionPageIndex) {
            tvNoData.text = "暂无追问问题"
        }
        layout.addView(inflate)
    }

    // True only between a load-more pull on a tab that shows a list and that request's response.
    // Both callbacks clear it.
    private var isLoadMore = false

    // Only while the first tab is shown, this requests page 1 (size 10) of the second tab's type
    // to read comment_count for the badge. On the second tab, loadData's own response carries the
    // count. Only success is handled here.
    private fun loadDataForUpdateTitle() {

        if (currentPage == waitResolvePageIndex) {
            var type = "answered_questions_comment"
            RequestManager.getAskAnswerList(
                SPUtils.getInstance().getString("token"),
                1,
                10,
                type,
                object : RequestManager.RequestManagerCallback<AskAnswerBean> {

                    override fun requestSuccess(t: AskAnswerBean) {
                        super.requestSuccess(t)
                        if (type == "answered_questions_comment" && t.data != null) {
                            title2Count = t.data.comment_count
                        }
                        updateTitle()
                    }

                })
        }

    }

    // Always refreshes the badge first, then picks the request type from currentPage. The response
    // is applied to mPageList[currentPage] as it stands when the callback runs.
    private fun loadData() {
        loadDataForUpdateTitle()


        var type = ""
        if (currentPage == waitResolvePageIndex) {
            type = "unanswered_questions"
        } else {
            type = "answered_questions_comment"
        }

        dismissLoading()
        showLoading()

        RequestManager.getAskAnswerList(
            SPUtils.getInstance().getString("token"),
            page,
            pageSize,
            type,
            object : RequestManager.RequestManagerCallback<AskAnswerBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)

                    dismissLoading()

                    BuguToastUtils.showShort(errorMsg + "")
                    // Passing false reports the refresh and load-more as failed. A failed load-more
                    // gives back its page increment, and isLoadMore is reset so the next response
                    // is treated as a fresh load.
                    refreshLayout.finishRefresh(false)
                    refreshLayout.finishLoadMore(false)
                    if (isLoadMore) page--
                    isLoadMore = false
                }

                override fun requestSuccess(t: AskAnswerBean) {
                    super.requestSuccess(t)
                    dismissLoading()


                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()

                    // A load-more result is appended to the current list and adapter. Any other
                    // result replaces mListData and rebuilds the tab's page with a new adapter; one
                    // without data shows the empty page.
                    if (isLoadMore) {

                        // An empty or missing list on load-more gives back the page increment. For
                        // example, page 3 with no rows goes back to 2, so the next pull asks for 3
                        // again.
                        if (t.data != null && t.data.list != null && t.data.list.size != 0) {
                            mListData.list.addAll(t.data.list)
                            mFreeAdapter.notifyDataSetChanged()
                        } else {
                            BuguToastUtils.showShort("没有更多数据了")
                            page--
                        }
                        isLoadMore = false
                    } else {

                        // A response without data keeps the previous mListData and just shows the
                        // empty page.
                        if (t.data != null) mListData = t.data
                        if (type == "answered_questions_comment" && t.data != null) {
                            title2Count = t.data.comment_count
                        }
                        updateTitle()
                        if (t.data == null || t.data.list == null || t.data.list.size == 0) {
                            showNoDataPage()
                        } else {
                            showListData()
                        }

                    }

                }

            })
    }

    // Builds a new RecyclerView and a new FreeAdapter on every fresh load. The adapter's showType
    // is the tab being filled, so each tab keeps the row style it was built with.
    private fun showListData() {
        val layout = mPageList[currentPage]
        layout.removeAllViews()

        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(
            MineDividerItemDecoration(
                this,
                LinearLayout.VERTICAL
            )
        )

        mFreeAdapter = FreeAdapter(currentPage)
        recyclerView.adapter = mFreeAdapter

        layout.addView(recyclerView)
    }

    // showType picks both the view type and the binding branch. getItemViewType returns the same
    // value, so onCreateViewHolder always hands onBindViewHolder the holder class it casts to.
    inner class FreeAdapter(var showType: Int) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // The list of the load that built this adapter, so another tab's later load does not
        // change the rows this tab's page shows.
        private val list = mListData.list

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {

            if (viewType == waitResolvePageIndex) {
                val view = LayoutInflater.from(this@FreeZiXunActivity).inflate(
                    R.layout.item_mine_tuwen,
                    parent, false
                )
                return FreeWaitResolveViewHolder(view)
            }
            val view = LayoutInflater.from(this@FreeZiXunActivity).inflate(
                R.layout.item_free_have_question,
                parent, false
            )
            return FreeHaveQuestionViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            var bean = list[position]
            if (showType == waitResolvePageIndex) {
                holder as FreeWaitResolveViewHolder

                holder.itemView.setOnClickListener {
                    startQA(bean)
                }

                // The money row is hidden only when both reward and subsidy are zero. For example,
                // price 0 and pingtai_butie 5 hide the reward views, set the subsidy's left margin
                // to 0 so it starts the row, and show the subsidy as "5.0".
                if (bean.pingtai_butie == 0F && bean.price == 0F) {
                    holder.moneyLl.visibility = View.GONE
                } else {
                    holder.moneyLl.visibility = View.VISIBLE

                    if (bean.price != 0F) {
                        holder.xuanShanText.visibility = View.VISIBLE
                        holder.xuanShanImage.visibility = View.VISIBLE
                        holder.xuanShanText.text = "悬赏￥" + bean.price
                        // A recycled holder gets back the layout's 12dp left margin.
                        var layoutParams =
                            holder.pintTaiBuTieImage2.layoutParams as LinearLayout.LayoutParams
                        layoutParams.leftMargin = ConvertUtils.dp2px(12F)
                        holder.pintTaiBuTieImage2.layoutParams = layoutParams
                    } else {
                        holder.xuanShanImage.visibility = View.GONE
                        holder.xuanShanText.visibility = View.GONE
                        var layoutParams =
                            holder.pintTaiBuTieImage2.layoutParams as LinearLayout.LayoutParams
                        // With no reward shown, the subsidy icon drops its left margin so no gap
                        // is left where the reward was.
                        layoutParams.leftMargin = 0
                        holder.pintTaiBuTieImage2.layoutParams = layoutParams
                    }

                    if (bean.pingtai_butie != 0F) {
                        holder.pintTaiBuTieImage2.visibility = View.VISIBLE
                        holder.pintTaiBuTieText2.visibility = View.VISIBLE
                        holder.pintTaiBuTieText2.text = "平台补贴￥" + bean.pingtai_butie
                    } else {
                        holder.pintTaiBuTieImage2.visibility = View.GONE
                        holder.pintTaiBuTieText2.visibility = View.GONE
                    }
                }
                // The description is rendered as HTML, while the title is set as plain text.
                holder.questionContent.text = Html.fromHtml("${bean.question_description}")
                holder.questionTitle.text = "${bean.question_title}"
                holder.haveImg.visibility =
                    if (TextUtils.isEmpty(bean.bingli_img)) View.GONE else View.VISIBLE

                // The answer count is the size of answer_comments, or 0 when it is null.
                holder.liuLanText.text =
                    "浏览 ${bean.views}     回答 ${if (bean.answer_comments != null) bean.answer_comments.size else 0}"

                // The title width is capped at the screen width minus 50dp.
                holder.questionTitle.maxWidth =
                    ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(50F)
            } else {
                holder as FreeHaveQuestionViewHolder
                // Rows on the second tab open the detail screen by question id rather than passing
                // the whole bean.
                holder.itemView.setOnClickListener {
                    startMineQA(bean.id)
                }
                holder.questionTitle.text = "${bean.question_title}"
                holder.questionContent.text = Html.fromHtml("${bean.comments_content}")
                // On this row type, liuLanText shows the last reply time.
                holder.liuLanText.text = "${bean.last_reply_time}"

            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun getItemViewType(position: Int): Int {
            if (showType == waitResolvePageIndex) {
                return waitResolvePageIndex
            }
            return haveQuestionPageIndex
        }

    }

    // The tapped question is wrapped in a one-element ArrayList and passed under the key "bean".
    private fun startQA(bean: AskAnswerBean.DataBean.ListBean) {
        val startBean = arrayListOf<AskAnswerBean.DataBean.ListBean>()
        startBean.add(bean)
        Intent(this@FreeZiXunActivity, QADetailActivity::class.java).apply {
            this.putExtra("bean", startBean)
            this@FreeZiXunActivity.startActivity(this)
        }
    }

    // The id is sent as a string, with the second tab's request type and showDoAnswer set to
    // false.
    private fun startMineQA(id: Int) {
        Intent(this@FreeZiXunActivity, QADetailMineActivity::class.java).apply {
            this.putExtra(QADetailMineActivity.questionIdKey, "" + id)
            this.putExtra(QADetailMineActivity.requestTypeKey, "answered_questions_comment")
            this.putExtra(QADetailMineActivity.showDoAnswer, false)
            startActivity(this)
        }
    }

    private fun resetLoadDataPage() {
        page = 1
    }

    // Holds the three text views for a second-tab row.
    class FreeHaveQuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var questionTitle = itemView.findViewById<TextView>(R.id.questionTitle)
        var questionContent = itemView.findViewById<TextView>(R.id.questionContent)
        var liuLanText = itemView.findViewById<TextView>(R.id.liuLanText)
    }

    // Holds the views of a first-tab row, bound once in init. liuLanText is set to GONE here, and
    // onBindViewHolder never makes it visible again.
    class FreeWaitResolveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var xuanShanImage: ImageView
        lateinit var xuanShanText: TextView
        lateinit var pintTaiBuTieImage2: ImageView
        lateinit var pintTaiBuTieText2: TextView
        lateinit var questionTitle: TextView
        lateinit var questionContent: TextView
        lateinit var haveImg: ImageView
        lateinit var liuLanText: TextView
        lateinit var moneyLl: LinearLayout

        init {
            xuanShanImage = itemView.findViewById(R.id.moneyImage)
            xuanShanText = itemView.findViewById(R.id.moneyText)
            pintTaiBuTieImage2 = itemView.findViewById(R.id.moneyImage2)
            pintTaiBuTieText2 = itemView.findViewById(R.id.moneyText2)
            questionTitle = itemView.findViewById(R.id.questionTitle)
            questionContent = itemView.findViewById(R.id.questionContent)
            haveImg = itemView.findViewById(R.id.haveImg)
            liuLanText = itemView.findViewById(R.id.liuLanText)
            liuLanText.visibility = View.GONE
            moneyLl = itemView.findViewById(R.id.moneyLl)
        }
    }

    // Zero hides the badge as INVISIBLE, so its space is kept. Counts up to 99 use a fixed 14dp
    // square; above 99 the badge wraps its content with 1dp side padding. For example, 7 fits the
    // square, while 120 widens it. The checked tab title and its indicator then follow
    // currentPage.
    fun updateTitle() {
        val maxWH = ConvertUtils.dp2px(14F)
        if (title2Count == 0) {
            title2TextNum.visibility = View.INVISIBLE
        } else {
            var layoutParams = title2TextNum.layoutParams
            if (title2Count > 99) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                title2TextNum.setPadding(ConvertUtils.dp2px(1F), 0, ConvertUtils.dp2px(1F), 0)
            } else {
                layoutParams.height = maxWH
                layoutParams.width = maxWH
                title2TextNum.setPadding(0, 0, 0, 0)
            }
            title2TextNum.visibility = View.VISIBLE
            title2TextNum.text = "${title2Count}"
        }

        if (currentPage == waitResolvePageIndex) {
            title1Text.isChecked = true
            title2Text.isChecked = false
            indicator1.visibility = View.VISIBLE
            indicator2.visibility = View.GONE
        } else if (currentPage == haveQuestionPageIndex) {
            title1Text.isChecked = false
            title2Text.isChecked = true
            indicator1.visibility = View.GONE
            indicator2.visibility = View.VISIBLE
        }

    }

}
