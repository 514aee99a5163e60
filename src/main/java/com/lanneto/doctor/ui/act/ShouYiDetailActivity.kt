/*
 * Shows a paged list of earnings entries, either for all months or for one chosen month, with the
 * total amount above it. onCreate builds the month choices, sets up the top bar and requests page
 * 1. Pull-to-refresh resets page to 1, and pull-up moves to the next page. Each reply either
 * replaces detailData and attaches a new list adapter, or appends to detailData on a load-more.
 * The month picker overlay sets selectPosition, resets page and reloads. Paging relies on shared
 * state in page, isLoadMore, mDate and detailData.
 */
package com.lanneto.doctor.ui.act

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.ShouYiDetailBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.baseInfoBean
import com.lanneto.doctor.view.ShouYiDetailDividerItemDecoration
import kotlinx.android.synthetic.main.activity_shou_yi_detail.*
import java.util.ArrayList
import java.util.Calendar

class ShouYiDetailActivity : BaseActivity() {

    /**
     * Backs every row of ShouYiDetailAdapter, which reads it directly. A full load replaces it and
     * a load-more appends to it. It is assigned before any adapter is created, so getItemCount
     * never sees it unset.
     */
    private lateinit var detailData: ShouYiDetailBean.DataBean
    /**
     * True only from a load-more pull until its reply arrives. It tells the callback to append
     * instead of replace, and to undo the page increment on failure or on an empty page.
     */
    private var isLoadMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shou_yi_detail)
        initDateList()
        dealStatus()
        // mDate is still "" here, so the first request asks for all months.
        getShouYiDetail(mDate)
        shouYiDetailRecyclerView.layoutManager = LinearLayoutManager(this)
        shouYiDetailRecyclerView.addItemDecoration(
            ShouYiDetailDividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        noDataLayout.setBackgroundColor(Color.WHITE)
        refreshLayout.setOnRefreshListener {
            // mDate is passed as already normalised, so a refresh keeps the current month filter.
            page = 1
            getShouYiDetail(mDate)
        }
        refreshLayout.setOnLoadMoreListener {
            // Until a first page has loaded, a pull up loads that page instead of the next one.
            isLoadMore = ::detailData.isInitialized
            if (isLoadMore) page++
            getShouYiDetail(mDate)
        }
    }

    /**
     * Index into dateList of the highlighted picker row; 0 is the "全部" entry.
     */
    var selectPosition = 0

    /**
     * Entry 0 is "全部". The rest are "year-month" strings with no zero padding, for example
     * "2023-3".
     */
    val dateList = ArrayList<String>()

    // Builds the selectable "year-month" entries from the registration month up to the current month
    private fun initDateList() {
        // Kept at position 0 so that both the picker and its click handler can treat position 0 as
        // "all months".
        dateList.add("全部")
        val regMonth = baseInfoBean?.data?.reg_month
        regMonth?.let {
            val regMonthArr = it.split("-")
            // Any reg_month that does not split into exactly two parts leaves only "全部". A
            // non-numeric part makes toInt throw NumberFormatException.
            if (regMonthArr.size == 2) {
                val startYear = regMonthArr[0].toInt()
                val startMonth = regMonthArr[1].toInt()
                val curYear = Calendar.getInstance().get(Calendar.YEAR)
                // Calendar.MONTH is zero-based
                val curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
                val array = ArrayList<Int>()
                var year = startYear
                // A do-while loop, so the registration year is added even when it is later than
                // the current year.
                do {
                    array.add(year)
                    year++
                } while (year <= curYear)
                for (i in array) {
                    // Same-year case: reg_month "2023-5" with a current month of August 2023 gives
                    // 2023-5, 2023-6, 2023-7 and 2023-8.
                    if (startYear == curYear) {
                        for (j in 1..curMonth) {
                            if (j >= startMonth) {
                                dateList.add("$i-$j")
                            }
                        }
                    } else {
                        // Multi-year case: reg_month "2022-11" with a current month of February
                        // 2024 gives 2022-11, 2022-12, 2023-1 through 2023-12, 2024-1 and 2024-2.
                        when (i) {
                            startYear -> {
                                for (j in startMonth..12) {
                                    dateList.add("$i-$j")
                                }
                            }
                            curYear -> {
                                for (j in 1..curMonth) {
                                    dateList.add("$i-$j")
                                }
                            }
                            else -> {
                                for (j in 1..12) {
                                    dateList.add("$i-$j")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Page numbers are 1-based, and each request asks for pageSize entries.
     */
    var page: Int = 1
    var pageSize: Int = 10

    /**
     * The last date filter sent to the server, where "" means all months. Refresh and load-more
     * both reuse it.
     */
    private var mDate = ""

    private fun getShouYiDetail(date: String) {
        // "全部" is only a display label, so it is sent as an empty date.
        mDate = if ("全部" == date) "" else date
        showLoading()
        RequestManager.getShouYiDetail(
            mDate, page, pageSize,
            object : RequestManager.RequestManagerCallback<ShouYiDetailBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    BuguToastUtils.showShort(errorMsg)
                    dismissLoading()
                    // Rolls back the page++ from the load-more listener, so the next pull retries
                    // the same page.
                    if (isLoadMore) {
                        isLoadMore = false
                        page--
                    }
                    refreshLayout.finishLoadMore()
                    refreshLayout.finishRefresh()
                }

                override fun requestSuccess(t: ShouYiDetailBean) {
                    super.requestSuccess(t)
                    dismissLoading()
                    refreshLayout.finishLoadMore()
                    refreshLayout.finishRefresh()
                    if (isLoadMore) {
                        isLoadMore = false
                        // An empty page means there is nothing more to load. The page is rolled
                        // back so a later pull asks for the same page again.
                        if (t.data == null || t.data.list == null || t.data.list.isEmpty()) {
                            page--
                        } else {
                            // Appends to the list from the last full load; the lateinit detailData
                            // is already set, because the load-more listener sets isLoadMore only
                            // after a first page has loaded.
                            detailData.list.addAll(t.data.list)
                            shouYiDetailRecyclerView.adapter?.notifyDataSetChanged()
                        }
                        return
                    }
                    // A reply with no data object leaves the screen as it was.
                    detailData = t.data ?: return
                    topMoney.text = "${detailData.totalAmount}"

                    // With no entries, the list is hidden and a message is shown instead.
                    if (detailData.list == null || detailData.list.isEmpty()) {
                        noDataLayout.visibility = View.VISIBLE
                        refreshLayout.visibility = View.GONE
                        // date is the raw argument: "" from onCreate or a refresh, "全部", or a
                        // padded value from the picker. For example, "2023-05" becomes
                        // "2023年05月没有明细".
                        if (TextUtils.isEmpty(date) || "全部" == date) {
                            noDataText.text = "空空如也"
                        } else {
                            noDataText.text = "${date.replace("-", "年")}月没有明细"
                        }
                    } else {
                        noDataLayout.visibility = View.GONE
                        refreshLayout.visibility = View.VISIBLE
                        // A fresh adapter per full load shows the new detailData.list from its
                        // first row.
                        shouYiDetailRecyclerView.adapter = ShouYiDetailAdapter()
                    }
                }
            })
    }

    private fun dealStatus() {
        StatusBarUtils.setColor(this, Color.WHITE)
        StatusBarUtils.setTextDark(this, true)

        centerText.text = "收益明细"
        topBarRoot.setBackgroundColor(Color.WHITE)
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        leftImage.setOnClickListener {
            finish()
        }

        topTabRightTextView.visibility = View.VISIBLE
        topTabRightTextView.text = "全部"
        topTabRightTextView.setTextColor(resources.getColor(R.color.c_199AE4))
        topTabRightTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        topTabRightTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        topTabRightTextView.setOnClickListener {
            selectDate()
        }
    }

    private fun selectDate() {
        // Works as a toggle: tapping backView calls it again to close the overlay.
        if (backView.visibility == View.VISIBLE) {
            selectDataRecyclerView.visibility = View.GONE
            backView.visibility = View.GONE
        } else {
            backView.visibility = View.VISIBLE
            selectDataRecyclerView.visibility = View.VISIBLE
            backView.setOnClickListener { selectDate() }
            selectDataRecyclerView.layoutManager = LinearLayoutManager(this)
            // A new adapter on each opening, so the rows reflect the current selectPosition.
            selectDataRecyclerView.adapter = SelectDateAdapter()
        }
    }

    class SelectDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var dateText: TextView
        lateinit var selectImage: ImageView

        init {
            dateText = itemView.findViewById(R.id.dateText)
            selectImage = itemView.findViewById(R.id.selectImage)
        }
    }

    inner class SelectDateAdapter : RecyclerView.Adapter<SelectDataViewHolder>() {
        /**
         * Rows are inflated from item_bank_list, which must contain dateText and selectImage.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectDataViewHolder {
            return SelectDataViewHolder(
                LayoutInflater.from(this@ShouYiDetailActivity)
                    .inflate(R.layout.item_bank_list, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return dateList.size
        }

        override fun onBindViewHolder(holder: SelectDataViewHolder, position: Int) {
            // The selected row gets the accent colour and a visible check image; every other row
            // keeps its space with INVISIBLE.
            if (position == selectPosition) {
                holder.dateText.setTextColor(resources.getColor(R.color.c_199AE4))
            } else {
                holder.dateText.setTextColor(resources.getColor(R.color.c_2C3033))
            }

            if (position == selectPosition) {
                holder.selectImage.visibility = View.VISIBLE
            } else {
                holder.selectImage.visibility = View.INVISIBLE
            }

            if (position != 0) {
                // Display form: "2023-3" shows as "2023年3月".
                holder.dateText.text = "${dateList[position].replace("-", "年")}月"
            } else {
                holder.dateText.text = dateList[position]
            }

            holder.itemView.setOnClickListener {
                selectPosition = position
                if (position != 0) {
                    topTabRightTextView.text = "${dateList[position].replace("-", "年")}月"
                } else {
                    topTabRightTextView.text = dateList[position]
                }
                // The overlay is visible at this point, so this call closes it.
                selectDate()
                // Zero-pads the month for the request, so "2023-3" becomes "2023-03". "全部" has no
                // second part, so strings[1] throws, the exception is logged, and date stays "全部",
                // which getShouYiDetail turns into "".
                var date = dateList[position]
                try {
                    val strings = date.split("-")
                    val month = strings[1].toInt()
                    if (month < 10) {
                        date = "${date.split("-")[0]}-0$month"
                    }

                } catch (e: Exception) {
                    LogUtils.e("e:$e")
                }
                // A new month starts again from the first page.
                page = 1
                getShouYiDetail(date)
                notifyDataSetChanged()
            }
        }
    }


    class ShouYiDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var titleText: TextView
        lateinit var moneyNumber: TextView
        lateinit var orderNumber: TextView
        lateinit var timeText: TextView

        init {
            titleText = itemView.findViewById(R.id.titleText)
            moneyNumber = itemView.findViewById(R.id.moneyNumber)
            orderNumber = itemView.findViewById(R.id.orderNumber)
            timeText = itemView.findViewById(R.id.timeText)
        }
    }

    inner class ShouYiDetailAdapter : RecyclerView.Adapter<ShouYiDetailViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShouYiDetailViewHolder {
            return ShouYiDetailViewHolder(
                LayoutInflater.from(this@ShouYiDetailActivity)
                    .inflate(R.layout.item_shouyi_detail, parent, false)
            )
        }

        override fun getItemCount(): Int {
            // Reads detailData live, so appended pages appear after notifyDataSetChanged without a
            // new adapter.
            return detailData.list.size
        }

        override fun onBindViewHolder(holder: ShouYiDetailViewHolder, position: Int) {
            val bean = detailData.list[position]
            holder.titleText.text = "${bean.type}"
            // Amounts are always shown with a leading "+".
            holder.moneyNumber.text = "+${bean.amount}"
            holder.orderNumber.text = "咨询单号：${bean.question_id}"
            holder.timeText.text = "${bean.created_at}"
        }
    }

}
