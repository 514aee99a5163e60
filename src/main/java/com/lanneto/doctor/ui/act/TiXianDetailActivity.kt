/*
 * Shows a paged list of records fetched through RequestManager, with a total amount in the header
 * text. onCreate wires pull-to-refresh and load-more to getTiXianDetail, which reads the shared
 * page counter and isLoadMore flag. Its callback either replaces data and attaches a new adapter,
 * for a first page or refresh, or appends to data.list. The inner adapter reads the activity's
 * data field directly, so it is attached only after data has been assigned.
 */
package com.lanneto.doctor.ui.act

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.TiXianDetailBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.view.ShouYiDetailDividerItemDecoration
import kotlinx.android.synthetic.main.activity_ti_xian_detail.*

class TiXianDetailActivity : BaseActivity() {

    // One-based page number sent with each request; load-more raises it before asking and lowers
    // it again on failure or an empty reply, so the next pull asks for the same page again.
    private var page = 1
    private var pageSize = 10
    // Holds the list the adapter shows; load-more appends to its list in place rather than
    // replacing it.
    private lateinit var data: TiXianDetailBean.DataBean
    // Tells the reply handler whether to append or replace; the handler clears it on every
    // load-more reply, success or failure.
    private var isLoadMore: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ti_xian_detail)
        dealStatus()
        // The adapter is attached in the reply handler, not here, because data is still unset at
        // this point.
        getTiXianDetail()
        shouYiDetailRecyclerView.layoutManager = LinearLayoutManager(this)
        shouYiDetailRecyclerView.addItemDecoration(
                ShouYiDetailDividerItemDecoration(
                        this, DividerItemDecoration.VERTICAL
                )
        )

        wenhaoImage.setOnClickListener {
            ShowLawActivity.forward(this, "cashout")
        }

        refreshLayout.setOnRefreshListener {
            // Refresh restarts from page 1, and its reply replaces data and the adapter.
            page = 1
            getTiXianDetail()
        }

        refreshLayout.setOnLoadMoreListener {
            // Until a first page has loaded, a pull up loads that page instead of the next one.
            isLoadMore = ::data.isInitialized
            if (isLoadMore) page++
            getTiXianDetail()
        }
    }

    private fun getTiXianDetail() {
        RequestManager.getTiXianDetail(page, pageSize, object : RequestManager.RequestManagerCallback<TiXianDetailBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort("获取数据失败，请稍后重试！")
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
                // Example: a load-more from page 2 sends page 3; if it fails, page goes back to 2,
                // so the next pull asks for 3 again.
                if (isLoadMore) {
                    isLoadMore = false
                    page--
                }
            }

            override fun requestSuccess(t: TiXianDetailBean) {
                super.requestSuccess(t)
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
                // The header total is updated by every successful reply that has a data object,
                // whether it is a refresh or a load-more.
                t.data?.let { topMoney.text = it.totalAmount.toString() }
                if (isLoadMore) {
                    isLoadMore = false
                    // A missing or empty list on load-more is treated as the end of the records.
                    if (t.data != null && t.data.list != null && t.data.list.isNotEmpty()) {
                        // Appends to the same list the adapter reads, then notifyDataSetChanged
                        // redraws every row.
                        data.list.addAll(t.data.list)
                        shouYiDetailRecyclerView.adapter?.notifyDataSetChanged()
                    } else {
                        page--
                        BuguToastUtils.showShort("没有更多数据了")
                    }
                } else {
                    // The adapter is created only here, after data is assigned, so its reads of
                    // the lateinit data never run before that. A reply with no data object
                    // leaves the list as it was.
                    data = t.data ?: return
                    shouYiDetailRecyclerView.adapter = TiXianDetailAdapter()
                }
            }
        })
    }

    private fun dealStatus() {
        // Gives the status bar a white background with dark text and sets up the top bar; the left
        // image acts as a back button that finishes the activity.
        StatusBarUtils.setColor(this, Color.WHITE)
        StatusBarUtils.setTextDark(this, true)
        centerText.text = "提现明细"
        topBarRoot.setBackgroundColor(Color.WHITE)
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE

        leftImage.setOnClickListener { finish() }
    }

    inner class TiXianDetailAdapter : RecyclerView.Adapter<TiXianDetailViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TiXianDetailViewHolder {
            // Inflates with the parent but does not attach it, since RecyclerView adds the row
            // view itself.
            val view = LayoutInflater.from(this@TiXianDetailActivity).inflate(R.layout.item_tixian_detail, parent, false)
            return TiXianDetailViewHolder(view)
        }

        override fun getItemCount(): Int {
            // A null list counts as zero rows.
            return if (null == data.list) {
                return 0
            } else data.list.size
        }

        override fun onBindViewHolder(holder: TiXianDetailViewHolder, position: Int) {
            // Binds by position straight from data.list; amount, status, time and card number are
            // shown through toString, and the three fee lines get a label before the value.
            val dataBean = data.list[position]
            holder.moneyNumber.text = dataBean.amount.toString()
            holder.statusText.text = dataBean.status.toString()

            holder.timeText.text = dataBean.created_at.toString()
            holder.orderNumber.text = dataBean.cardno.toString()
            holder.shouXuFeiText.text = "手续费：" + dataBean.pay_fee
            holder.fuwuFeiText.text = "服务费：" + dataBean.platform_fee
            holder.actualMoneyText.text = "实际到账：" + dataBean.final_amount
        }

    }

    // Looks up the seven TextViews once when the holder is created, so binding only has to set
    // text.
    class TiXianDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var moneyNumber: TextView
        lateinit var statusText: TextView
        lateinit var timeText: TextView
        lateinit var orderNumber: TextView
        lateinit var shouXuFeiText: TextView
        lateinit var fuwuFeiText: TextView
        lateinit var actualMoneyText: TextView

        init {
            moneyNumber = itemView.findViewById(R.id.moneyNumber)
            statusText = itemView.findViewById(R.id.statusText)
            timeText = itemView.findViewById(R.id.timeText)
            orderNumber = itemView.findViewById(R.id.orderNumber)
            shouXuFeiText = itemView.findViewById(R.id.shouXuFeiText)
            fuwuFeiText = itemView.findViewById(R.id.fuwuFeiText)
            actualMoneyText = itemView.findViewById(R.id.actualMoneyText)
        }
    }


}
