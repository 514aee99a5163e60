/*
 * Lists the questions fetched under the "answered_questions" type, ten per page, beneath three
 * answer counts handed in through the intent. onResume and pull-to-refresh load page 1 and replace
 * askAnswerBean, which a fresh MineTuWenAdapter then reads directly. Pull-up load-more asks for
 * the next page and appends to that same list. The listeners and the request callback share page
 * and isLoadMore: page steps forward before a load-more request and steps back when that request
 * fails or returns nothing, and isLoadMore tells the callback whether to append or replace.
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
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.AlreadyAskAnswerBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.view.MineDividerItemDecoration
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class MineTuWenAnQA : BaseActivity() {
    /**
     * Intent extra keys. Callers put the week, month and running-total answer counts under them as
     * strings, and onCreate reads them back.
     */
    companion object {
       val month = "month"
        val week = "week"
        val total = "total"
    }

    private lateinit var askAnswerBean: AlreadyAskAnswerBean
    /**
     * Only the load-more listener sets this, and the callback clears it once that response is
     * handled, so the callback knows whether to append or replace.
     */
    private var isLoadMore = false
    private var totalSize = 0
    private var page: Int = 1
    private var pageSize: Int = 10
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_tu_wen_an_q)
        dealStatus()

        // A missing extra yields null, which the string template shows as the literal text "null".
        findViewById<TextView>(R.id.moneyNumber).text = "${intent.getStringExtra(week)}"
        findViewById<TextView>(R.id.jingYanNumber).text = "${intent.getStringExtra(month)}"
        findViewById<TextView>(R.id.fansNumber).text = "${intent.getStringExtra(total)}"

        findViewById<TextView>(R.id.moneyNumberText).text = "本周回答"
        findViewById<TextView>(R.id.jingYanNumberText).text = "本月回答"
        findViewById<TextView>(R.id.fansNumberText).text = "累计回答"
        findViewById<RecyclerView>(R.id.mineTuWenRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mineTuWenRecyclerView).addItemDecoration(
            MineDividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )

        // A refresh always restarts at page 1 with isLoadMore untouched, so its response goes
        // through the replace branch of the callback.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            page = 1
            getMineAskAnswerList(page, pageSize)
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // With no first page held yet (it failed, is still on its way or came without data),
            // the pull loads page 1 instead, as there is nothing to append to.
            if (!::askAnswerBean.isInitialized || askAnswerBean.data?.list == null) {
                page = 1
                getMineAskAnswerList(page, pageSize)
                return@setOnLoadMoreListener
            }
            isLoadMore = true
            page += 1
            getMineAskAnswerList(page, pageSize)
        }

    }

    override fun onResume() {
        super.onResume()
        // Refetches page 1 each time the activity comes to the foreground, including the first
        // start right after onCreate.
        page = 1
        getMineAskAnswerList(page, pageSize)
    }

    /**
     * Fetches one page using the token stored in SPUtils. The callback reads the activity's
     * isLoadMore, not any argument, to decide between appending and replacing.
     */
    private fun getMineAskAnswerList(page: Int, pageSize: Int) {
        RequestManager.getAlReadyAskAnswerList(
            SPUtils.getInstance().getString("token"),
            page,
            pageSize,
            "answered_questions",
            object :
                RequestManager.RequestManagerCallback<AlreadyAskAnswerBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    BuguToastUtils.showShort(errorMsg)
                    // Both finishes are called because this one callback serves refresh, load-more
                    // and onResume loads alike.
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                    // a failed load-more gives back the page it advanced to
                    if (isLoadMore) {
                        isLoadMore = false
                        this@MineTuWenAnQA.page--
                    }
                }

                override fun requestSuccess(t: AlreadyAskAnswerBean) {
                    super.requestSuccess(t)
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()

                    // Only code 200 counts as success. Any other code is passed to requestFailure
                    // below with the server's message.
                    if (t.code == 200) {
                        totalSize = t.data?.total ?: 0
                        if (isLoadMore) {
                            isLoadMore = false
                            if (t.data != null && t.data.list != null) {
                                if (t.data.list.isNotEmpty()) {
                                    // The load-more listener asks for this only once a
                                    // first-page success set askAnswerBean; the adapter reads that
                                    // same list, so only a notify is needed.
                                    askAnswerBean.data.list.addAll(t.data.list)
                                    findViewById<RecyclerView>(R.id.mineTuWenRecyclerView).adapter?.notifyDataSetChanged()
                                } else {
                                    // An empty page means there is nothing further to load.
                                    // Stepping page back makes the next pull ask for the same page
                                    // number again rather than skipping ahead.
                                    this@MineTuWenAnQA.page--
                                    BuguToastUtils.showShort("没有更多数据了")
                                }
                            } else {
                                this@MineTuWenAnQA.page--
                                BuguToastUtils.showShort("没有更多数据了")

                            }
                        } else {
                            // Stored even when the list is empty or null. A null list here makes
                            // the next load-more pull fall back to page 1.
                            askAnswerBean = t
                            if (t.data != null && t.data.list != null) {
                                if (!t.data.list.isEmpty()) {
                                    findViewById<TextView>(R.id.noData).visibility = View.GONE
                                    try {
                                        findViewById<RecyclerView>(R.id.mineTuWenRecyclerView).visibility =
                                            View.VISIBLE
                                        // A new adapter is built for each first-page load. It
                                        // reads askAnswerBean itself, so it must be created after
                                        // the assignment above.
                                        findViewById<RecyclerView>(R.id.mineTuWenRecyclerView).adapter =
                                            MineTuWenAdapter()
                                    } catch (e: Exception) {
                                        LogUtils.e(e.toString())
                                    }

                                } else {
                                    // The empty-state text and the list swap visibility, so
                                    // exactly one of them shows after a first-page load.
                                    findViewById<TextView>(R.id.noData).visibility = View.VISIBLE
                                    findViewById<RecyclerView>(R.id.mineTuWenRecyclerView).visibility =
                                        View.GONE
                                }
                            } else {
                                findViewById<TextView>(R.id.noData).visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.mineTuWenRecyclerView).visibility =
                                    View.GONE
                            }

                        }
                    } else {
                        // Reusing the failure path brings the toast, the finish calls and the page
                        // rollback. A null msg shows as "null".
                        requestFailure("${t.msg}")
                    }
                }

            })


    }


    /**
     * Makes the top bar taller by the status bar height and pads its top by the same amount, so
     * its contents sit below the status bar while its background extends under it. It must run
     * after setContentView because it looks up views in that layout.
     */
    private fun dealStatus() {
        findViewById<View>(R.id.topBar).layoutParams.height =
            findViewById<View>(R.id.topBar).layoutParams.height +
                    StatusBarUtils.getHeight(this)
        findViewById<View>(R.id.topBar).setPadding(
            0,
            StatusBarUtils.getHeight(this),
            0,
            0
        )
        // Dark status bar icons, to suit a light top bar.
        StatusBarUtils.setTextDark(this, true)
        findViewById<TextView>(R.id.centerText).text = "我的免费咨询"
        findViewById<ImageView>(R.id.leftImage).visibility = View.VISIBLE
        findViewById<TextView>(R.id.centerText).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.leftImage).setOnClickListener { finish() }
    }

    /**
     * Holds no list of its own: the row count and every row come from askAnswerBean.data.list. It
     * is therefore attached only after that field is set, and an append needs just
     * notifyDataSetChanged.
     */
    inner class MineTuWenAdapter : RecyclerView.Adapter<MineTuWenViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MineTuWenViewHolder {
            return MineTuWenViewHolder(
                LayoutInflater.from(this@MineTuWenAnQA)
                    .inflate(R.layout.item_mine_tuwen, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return askAnswerBean.data.list.size
        }

        override fun onBindViewHolder(holder: MineTuWenViewHolder, position: Int) {
            // The click listener is reset on every bind, so a recycled row always opens the
            // question it currently shows, passed as its id string with the answer action hidden.
            askAnswerBean.data.list[position].apply {
                holder.itemView.setOnClickListener {
                    startActivity(
                        Intent(this@MineTuWenAnQA,QADetailMineActivity::class.java).apply {
                            putExtra(QADetailMineActivity.questionIdKey, id.toString())
                            putExtra(QADetailMineActivity.showDoAnswer,false)
                        }
                    )
                }
                // A row with neither a reward nor a subsidy hides the whole money row. Otherwise
                // each part shows only when nonzero; for example, price 5.0 with pingtai_butie 0
                // shows "悬赏￥5.0" and hides the subsidy image and text.
                if (pingtai_butie == 0f && price == 0f) {
                    holder.moneyLl.visibility = View.GONE
                } else {
                    holder.moneyLl.visibility = View.VISIBLE
                    if (price != 0f) {
                        holder.xuanShanText.visibility = View.VISIBLE
                        holder.xuanShanImage.visibility = View.VISIBLE
                        holder.xuanShanText.text = "悬赏￥$price"
                    } else {
                        holder.xuanShanText.visibility = View.GONE
                        holder.xuanShanImage.visibility = View.GONE
                    }

                    if (pingtai_butie != 0f) {
                        holder.pintTaiBuTieImage2.visibility = View.VISIBLE
                        holder.pintTaiBuTieText2.visibility = View.VISIBLE
                        holder.pintTaiBuTieText2.text = "平台补贴￥$pingtai_butie"

                    } else {
                        holder.pintTaiBuTieImage2.visibility = View.GONE
                        holder.pintTaiBuTieText2.visibility = View.GONE
                    }
                }
                // The description is rendered as HTML markup, not plain text.
                holder.questionContent.text =
                    Html.fromHtml("${question_description}")
                holder.questionTitle.text = "${question_title}"
                // The image marker shows only when bingli_img is neither null nor empty.
                holder.haveImg.visibility =
                    if (TextUtils.isEmpty(bingli_img)) View.GONE else View.VISIBLE
                holder.liuLanText.text = "${last_reply_time}"
            }

        }


    }


    /**
     * Views are looked up once per inflated row. The holder's names differ from the view ids:
     * xuanShanImage and xuanShanText are moneyImage and moneyText, and the pintTaiBuTie pair are
     * moneyImage2 and moneyText2.
     */
    class MineTuWenViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var moneyLl: LinearLayout = itemView.findViewById(R.id.moneyLl)
        var xuanShanImage: ImageView = itemView.findViewById(R.id.moneyImage)
        var xuanShanText: TextView = itemView.findViewById(R.id.moneyText)
        var pintTaiBuTieImage2: ImageView = itemView.findViewById(R.id.moneyImage2)
        var pintTaiBuTieText2: TextView = itemView.findViewById(R.id.moneyText2)
        var questionTitle: TextView = itemView.findViewById(R.id.questionTitle)
        var questionContent: TextView = itemView.findViewById(R.id.questionContent)
        var haveImg: ImageView = itemView.findViewById(R.id.haveImg)
        var liuLanText: TextView = itemView.findViewById(R.id.liuLanText)
    }
}
