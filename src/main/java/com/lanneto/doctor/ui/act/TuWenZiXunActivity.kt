/*
 * Shows a paged list of unanswered questions, loaded with a stored token, and supports
 * pull-to-refresh, load-more and retry after an error. Requests start in onResume and in the
 * refresh and load-more listeners. All of them go through getAskAnswerList, whose callback either
 * replaces askAnswerBean and the adapter or appends rows to the existing list. The fields page and
 * isLoadingMore decide which page is asked for and which branch handles the reply. The adapter
 * reads askAnswerBean directly, and tapping a row opens QADetailActivity for that question.
 */
package com.lanneto.doctor.ui.act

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

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.AskAnswerBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.view.MineDividerItemDecoration

import kotlinx.android.synthetic.main.activity_tu_wen_zi_xun.*

class TuWenZiXunActivity : BaseActivity() {
    // Created only when a first-page reply has rows; the load-more branch uses it, so it needs an
    // earlier successful first page.
    private lateinit var adapter: TuWenZiXunActivity.TuWenAdapter
    // One-based page number; set back to 1 on refresh and in onStop, so returning to the screen
    // reloads from the first page.
    private var page: Int = 1
    private var pageSize: Int = 10
    // Set only by the load-more listener and cleared when the reply or failure arrives.
    private var isLoadingMore = false
    // Holds the list the adapter shows; assigned only when a non-load-more reply has rows, and
    // grown in place by load-more replies.
    lateinit var askAnswerBean: AskAnswerBean


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tu_wen_zi_xun)
        dealStatus()
        // Set again on every first-page success.
        ziXunRecyclerView.layoutManager = LinearLayoutManager(this@TuWenZiXunActivity)
        ziXunRecyclerView.addItemDecoration(
            MineDividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        // isLoadingMore stays false here, so the reply replaces the whole list.
        refreshLayoutTuWen.setOnRefreshListener {
            page = 1
            getAskAnswerList(page, pageSize)
        }
        // page is raised before the request; a failed or empty reply leaves it raised.
        refreshLayoutTuWen.setOnLoadMoreListener {
            isLoadingMore = true
            page += 1
            getAskAnswerList(page, pageSize)
        }
    }

    // Runs on the first start and on every return, asking for the current page as a non-load-more
    // request.
    override fun onResume() {
        super.onResume()
        getAskAnswerList(page, pageSize)
    }

    override fun onStop() {
        super.onStop()
        page = 1
    }

    // The parameters shadow the fields. The token is read from SPUtils under "token", and
    // "unanswered_questions" selects the kind of list asked for.
    private fun getAskAnswerList(page: Int, pageSize: Int) {
        showLoading()
        RequestManager.getAskAnswerList(
            SPUtils.getInstance().getString("token"),
            page,
            pageSize,
            "unanswered_questions",
            object : RequestManager.RequestManagerCallback<AskAnswerBean> {
                override fun requestSuccess(t: AskAnswerBean) {
                    super.requestSuccess(t)
                    // Both state views are hidden first; the branches below show the one that
                    // applies.
                    noDataLayout.visibility = View.GONE
                    errorRelativeLayout.visibility = View.GONE
                    dismissLoading()
                    // Both are finished whichever gesture started the request.
                    refreshLayoutTuWen.finishRefresh()
                    refreshLayoutTuWen.finishLoadMore()
                    // isLoadingMore picks the branch. A load-more response never replaces
                    // askAnswerBean or the adapter; its rows are appended to the shown list.
                    if (!isLoadingMore) {
                        // A first-page reply counts as data only with code 200 and a non-empty
                        // list; anything else falls through to the empty state.
                        if (t.code == 200) {
                            if (t.data != null && t.data.list != null && t.data.list.isNotEmpty()) {
                                askAnswerBean = t
                                // An earlier empty response hid the list; this one shows it again.
                                refreshLayoutTuWen.visibility = View.VISIBLE
                                ziXunRecyclerView.layoutManager =
                                    LinearLayoutManager(this@TuWenZiXunActivity)
                                adapter =
                                    TuWenAdapter()
                                ziXunRecyclerView.adapter = adapter
                                // Skips the empty-state code below.
                                return
                            }
                        }
                        refreshLayoutTuWen.visibility = View.GONE
                        // A message other than "success" goes through this callback's own
                        // requestFailure, which toasts it and shows the retry view; the empty view
                        // is still shown after it.
                        if (t.msg.toString() != "success") {
                            requestFailure(t.msg.toString())
                        }
                        noDataLayout.visibility = View.VISIBLE
                        noDataText.text = "暂无问题"
                    } else {
                        // Cleared before checking the reply, so the next request is judged by its
                        // own flag.
                        isLoadingMore = false
                        // Example with 25 rows and pageSize 10: pages 1 and 2 fill 20 rows and
                        // page 3 appends 5. Page 4 is empty and toasts, leaving page at 4, so the
                        // next load-more asks for page 5.
                        if (t.code != 200 || t.data == null || t.data.list == null || t.data.list.isEmpty()) {
                            BuguToastUtils.showShort("没有更多数据了")
                        } else {
                            // Rows go into the same list object the adapter reads, so a full
                            // notify is enough to show them.
                            askAnswerBean.data.list.addAll(t.data.list)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }

                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    dismissLoading()
                    BuguToastUtils.showShort("$errorMsg")
                    // Passing false ends both states as unsuccessful in the refresh layout.
                    refreshLayoutTuWen.finishRefresh(false)
                    refreshLayoutTuWen.finishLoadMore(false)
                    errorRelativeLayout.visibility = View.VISIBLE
                    errorText.text = "获取数据失败，点击重试！"
                    val retryLoadMore = isLoadingMore
                    errorRelativeLayout.setOnClickListener {
                        // page here is this call's parameter, captured by the callback, so a retry
                        // asks again for the same page that failed, as a load-more if that was one.
                        isLoadingMore = retryLoadMore
                        getAskAnswerList(page, pageSize)
                    }
                    // Cleared so a later refresh is not handled as a load-more.
                    if (isLoadingMore) isLoadingMore = false
                }
            })
    }

    private fun dealStatus() {
        // Grows the bar by the status bar height and pads its top by the same amount, so its
        // content sits below the status bar.
        topBar.layoutParams.height += StatusBarUtils.getHeight(this@TuWenZiXunActivity)
        topBar.setPadding(0, StatusBarUtils.getHeight(this@TuWenZiXunActivity), 0, 0)
        StatusBarUtils.setTextDark(this@TuWenZiXunActivity, true)
        centerText.text = "免费咨询"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        leftImage.setOnClickListener { finish() }
    }

    // Looks up each view once per holder. The xuanShan views are bound to moneyImage/moneyText and
    // the pintTaiBuTie views to moneyImage2/moneyText2.
    class TuWenViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var questionTitle: TextView
        lateinit var questionContent: TextView
        lateinit var haveImg: ImageView
        lateinit var liuLanText: TextView
        lateinit var xuanShanImage: ImageView
        lateinit var xuanShanText: TextView
        lateinit var pintTaiBuTieImage2: ImageView
        lateinit var pintTaiBuTieText2: TextView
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
            moneyLl = itemView.findViewById(R.id.moneyLl)
        }
    }

    // Inner, so it reads the activity's askAnswerBean on every count and bind.
    inner class TuWenAdapter :
        RecyclerView.Adapter<TuWenViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TuWenViewHolder {
            return TuWenViewHolder(
                LayoutInflater.from(this@TuWenZiXunActivity)
                    .inflate(R.layout.item_mine_tuwen, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return askAnswerBean.data.list.size
        }

        override fun onBindViewHolder(holder: TuWenViewHolder, position: Int) {
            val bean = askAnswerBean.data.list[position]
            holder.itemView.setOnClickListener {
                startQA(bean)
            }
            // The money row is hidden only when both amounts are zero. With price 5 and
            // pingtai_butie 0, only the reward is shown; with price 0 and pingtai_butie 3, only
            // the subsidy is shown, starting the row with no margin.
            if (bean.pingtai_butie == 0f && bean.price == 0f) {
                holder.moneyLl.visibility = View.GONE
            } else {
                holder.moneyLl.visibility = View.VISIBLE
                if (bean.price != 0f) {
                    holder.xuanShanText.visibility = View.VISIBLE
                    holder.xuanShanImage.visibility = View.VISIBLE
                    holder.xuanShanText.text = "悬赏￥${bean.price}"
                    // A recycled holder gets back the layout's 12dp left margin.
                    val params = holder.pintTaiBuTieImage2.layoutParams as LinearLayout.LayoutParams
                    params.leftMargin = ConvertUtils.dp2px(12f)
                    holder.pintTaiBuTieImage2.layoutParams = params
                } else {
                    holder.xuanShanImage.visibility = View.GONE
                    holder.xuanShanText.visibility = View.GONE
                    val params = holder.pintTaiBuTieImage2.layoutParams as LinearLayout.LayoutParams
                    params.leftMargin = 0
                    holder.pintTaiBuTieImage2.layoutParams = params
                }
                // The subsidy part is decided separately from the reward, so both can show
                // together.
                if (bean.pingtai_butie != 0f) {
                    holder.pintTaiBuTieImage2.visibility = View.VISIBLE
                    holder.pintTaiBuTieText2.visibility = View.VISIBLE
                    holder.pintTaiBuTieText2.text = "平台补贴￥${bean.pingtai_butie}"
                } else {
                    holder.pintTaiBuTieImage2.visibility = View.GONE
                    holder.pintTaiBuTieText2.visibility = View.GONE
                }
            }

            // The description is parsed as HTML; a null value becomes the text "null" through the
            // template.
            holder.questionContent.text =
                Html.fromHtml("${bean.question_description}")
            holder.questionTitle.text = "${bean.question_title}"
            // The image marker is shown only when bingli_img is non-empty.
            holder.haveImg.visibility =
                if (TextUtils.isEmpty(bean.bingli_img)) View.GONE else View.VISIBLE
            // When answer_comments is null, the answer count shows as 0.
            holder.liuLanText.text = "浏览 ${bean.views}     回答 ${
                if (bean.answer_comments != null) bean.answer_comments.size else 0
            }"
            // The title width is capped at the screen width minus 50dp, recomputed on every bind.
            holder.questionTitle.maxWidth =
                ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(50f)
        }

    }

    // Wraps the tapped question in a one-element ArrayList and passes it under the extra key
    // "bean".
    private fun startQA(bean: AskAnswerBean.DataBean.ListBean) {
        val beanList = ArrayList<AskAnswerBean.DataBean.ListBean>()
        beanList.add(bean)
        val intent = Intent(this@TuWenZiXunActivity, QADetailActivity::class.java)
        intent.putExtra("bean", beanList)
        startActivity(intent)
    }


}
