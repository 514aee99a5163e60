/*
 * Builds a scrolling work-bench screen as one RecyclerView made of four vlayout sections: a header
 * with an avatar and three text fields, a four-cell statistics grid, a divider line and a
 * two-column grid of feature tiles. onViewCreated pads the root for the status bar and calls
 * getBaseInfo, which starts the work-count request and the base-info request side by side. Counts
 * land in fields, while the base info (or its cached JSON when the request fails) goes to
 * showBaseInfo, which rebuilds the whole adapter. Tapping a tile either opens a feature screen or,
 * depending on that feature's status code, sets currentType and opens showApplyDialog. That
 * dialog's confirm button posts an open request through applyOpenTuWenOrTell and reloads the data
 * when the fragment sits in MainActivity.
 */
package com.lanneto.doctor.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.lanneto.doctor.BaseFragment
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.ApplyOpenTuWenOrTellBean
import com.lanneto.doctor.bean.BaseInfoBean
import com.lanneto.doctor.bean.WorkNumBean
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.ui.act.FreeZiXunActivity
import com.lanneto.doctor.ui.act.MainActivity
import com.lanneto.doctor.ui.act.OnlineZiXunActivity
import com.lanneto.doctor.ui.act.VoiceScienceActivity
import com.lanneto.doctor.ui.act.WebViewActivity
import com.lanneto.doctor.utils.BadgeUtils
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.setBaseInfoBean
import com.bumptech.glide.Glide

import java.util.LinkedList

import org.json.JSONObject

class WorkBenchFragment : BaseFragment() {
    /**
     * When true the feature grid shows three tiles instead of five. It must be set before
     * onViewCreated, because that is where grid2Texts is swapped, and showBaseInfo reads it again
     * for the item count; the count and the label list have to stay the same length, since each
     * tile indexes the list by position.
     */
    var dimissTuWen = false
    /**
     * The data from the most recent showBaseInfo that had non-null data. Tile click handlers and
     * the dialogs read this field when they run, not a copy taken when the list was built, so a
     * later refresh changes what an already-bound tile shows in its dialog.
     */
    var mBaseInfoData: BaseInfoBean.DataBean? = null
    /**
     * View-type ids for the four sections, one per BmsgDelegateAdapter; they only need to be
     * distinct from each other.
     */
    private val avatorType = 0
    private val gridType = 1
    private val grid2Type = 3
    private val lineType = 2

    /**
     * Tile labels in tile order; position n of the feature grid shows element n. Five entries
     * match the five-tile layout, and onViewCreated swaps in a three-entry list when dimissTuWen
     * is set.
     */
    private var grid2Texts = listOf("免费咨询", "图文咨询", "语音科普", "加班门诊", "科普文章")
    /**
     * Badge counts filled by getWorkNum and read by showNumber when a tile is bound. The two
     * requests are not ordered, so if the count reply arrives after the list is bound, the badges
     * keep their old values until the next rebuild.
     */
    var freeCount = 0
    var tuWenCount = 0
    var jiabanCount = 0

    /**
     * Modes for showApplyDialog: apply offers to submit a request, applyShenHe and
     * applyShenHeFailure switch to the review-status layout, and prohibitUse shows a notice with
     * only a confirm button.
     */
    var apply = 0
    val applyShenHe = 1
    val applyShenHeFailure = 2
    val prohibitUse = 3

    /**
     * Feature codes held in currentType. applyOpenTuWenOrTell also sends the same numbers as the
     * request's "type" field, so the two sets must stay in step.
     */
    val tuWenType = 1
    private val tellType = 2
    val audioType = 3
    val jiabanType = 4

    /**
     * Selects which feature the dialog texts and the apply request refer to. Click handlers set it
     * right before calling showApplyDialog; the dialog and the request read it later, so the last
     * tapped tile wins.
     */
    var currentType = audioType

    /**
     * Held in the companion so the value is shared by every instance and readable without a
     * fragment; it starts at 20 and only a positive server value replaces it.
     */
    companion object {
        var answerMinLen = 20
    }

    /**
     * Only inflates the layout; all list content is built later in showBaseInfo once data arrives.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
            // Inflate the layout for this fragment
            inflater.inflate(R.layout.fragment_work_bench2, container, false)

    /**
     * Runs after the view exists, which dealStatus relies on because it calls requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The label list has to be shortened here, before any binding, so that it matches the
        // three-tile count used in showBaseInfo.
        if (dimissTuWen) {
            grid2Texts = listOf("免费咨询", "语音科普", "科普文章")
        }
        dealStatus()
        getBaseInfo()
    }

    /**
     * Public entry point for callers that want the screen reloaded; it reruns both requests and
     * the full list rebuild.
     */
    fun refreshData() {
        getBaseInfo()
    }

    /**
     * Fetches badge counts and audio and answer limits. It updates only fields and preferences,
     * not the list, so its results appear on the next bind.
     */
    private fun getWorkNum() {
        RequestManager.getWorkNum(object : RequestManager.RequestManagerCallback<WorkNumBean> {
            override fun requestSuccess(t: WorkNumBean) {
                super.requestSuccess(t)
                // These three values feed the free, image-text and book tiles' badges through
                // showNumber.
                freeCount = t.data.communt_num
                tuWenCount = t.data.chat_num
                jiabanCount = t.data.book_num

                // The parse and both preference writes share one try block, so a non-numeric
                // answer_min_len skips the audio limit writes as well; the badge update below sits
                // outside the block and still runs.
                try {
                    val answerMinLenS = t.data.answer_min_len
                    // parseInt throws NumberFormatException on text such as "" or "20a", which
                    // lands in the catch below.
                    val answerMinLenInt = Integer.parseInt(answerMinLenS)
                    // Zero or negative values are ignored, so answerMinLen keeps its previous
                    // value (20 on first run). For example, "50" sets it to 50, while "0" leaves
                    // it unchanged.
                    if (answerMinLenInt > 0) {
                        answerMinLen = answerMinLenInt
                        LogUtils.e("answer_min_len:$answerMinLen")
                    }
                    // A server value of 0 is stored as 30 and any other value is stored as given;
                    // for example, 45 stays 45.
                    SPUtils.getInstance()
                            .put(
                                    "audioMinTimeKey",
                                    if (t.data.audio_min_time == 0) 30 else t.data.audio_min_time
                            )
                    // Same rule for the maximum: 0 becomes 180, other values pass through.
                    SPUtils.getInstance()
                            .put(
                                    "audioMaxTimeKey",
                                    if (t.data.audio_max_time == 0) 180 else t.data.audio_max_time
                            )
                } catch (e: Exception) {
                    // Failures are only logged, so the fragment keeps running with the previous
                    // limits.
                    LogUtils.e("getWorkNum_requestSuccess exception:$e")
                }

                // The launcher badge is set from msg_total on every successful reply, even when
                // the block above failed.
                BadgeUtils.updateBadge(mBaseContext, t.data.msg_total)
            }
        })
    }

    /**
     * Starts both network loads. The work-count request is fired first but not awaited, so its
     * counts and the base info may arrive in either order.
     */
    @SuppressLint("ApplySharedPref")
    fun getBaseInfo() {
        getWorkNum()
        // Prepares the gson instance that the callbacks below use to read and write the cached
        // JSON; it must run before either callback can fire.
        initGson()

        // The saved token is passed as is; an unset key comes back from SPUtils as an empty
        // string, not null.
        val token: String = SPUtils.getInstance().getString("token")

        RequestManager.getBaseInfo(
                token,
                object : RequestManager.RequestManagerCallback<BaseInfoBean> {
                    // Falls back to the JSON saved by the last success, so the screen can still
                    // show data when offline.
                    override fun requestFailure(errorMsg: String) {
                        super.requestFailure(errorMsg)

                        //如果请求失败了，尝试使用本地缓存
                        val dataCache: String? = SPUtils.getInstance()
                                .getString("baseInfoJson", "")
                        // With no cache, a toast with the server error is the only feedback and
                        // the list stays as it was.
                        if (TextUtils.isEmpty(dataCache)) {
                            Toast.makeText(mBaseContext, "$errorMsg 数据获取失败", Toast.LENGTH_SHORT)
                                    .show()
                        } else {
                            // The cache is the exact gson form of an earlier BaseInfoBean, so it
                            // parses back into the same type; it then goes through the same
                            // setBaseInfoBean and showBaseInfo path as fresh data.
                            val baseInfoBean = gson.fromJson(dataCache,
                                    BaseInfoBean::class.java)

                            setBaseInfoBean(baseInfoBean)
                            LogUtils.e("show cache data:$baseInfoBean")
                            showBaseInfo(baseInfoBean)
                        }
                    }

                    @SuppressLint("ApplySharedPref")
                    override fun requestSuccess(t: BaseInfoBean) {
                        // Each success overwrites the cache, so the failure path always replays
                        // the newest reply received.
                        super.requestSuccess(t)
                        //将返回的json数据持久化保存
                        SPUtils.getInstance().put("baseInfoJson",
                                gson.toJson(t))
                        // Fresh data takes the same path as cached data: the setBaseInfoBean
                        // helper first, then the list rebuild.
                        setBaseInfoBean(t)
                        LogUtils.e("requestSuccess:$t")
                        showBaseInfo(t)

                    }
                })
    }

    /**
     * Shared feedback for a reply whose data is null; nothing else is changed.
     */
    private fun getBaseInfoFailure() {
        BuguToastUtils.showShort("获取数据失败")


    }

    /**
     * Rebuilds the whole list from one BaseInfoBean. Each call creates a new VirtualLayoutManager
     * and DelegateAdapter and replaces the old ones, so a refresh resets the list instead of
     * updating it in place.
     */
    fun showBaseInfo(baseInfo: BaseInfoBean) {
        // With null data the method stops before touching mBaseInfoData, so the previous data and
        // list stay in place.
        if (baseInfo.data == null) {
            getBaseInfoFailure()
            return
        }

        // Saved before the view check so click handlers and dialogs see the newest data even if
        // the list cannot be rebuilt.
        mBaseInfoData = baseInfo.data

        // The call runs toString on a nullable value, so a missing website_tel is stored as the
        // text "null", not as an empty value.
        SPUtils.getInstance().put("mobile400", mBaseInfoData?.website_tel.toString())

        // A reply that arrives after the view is gone (the user left the screen) has no list to fill.
        if (view == null) return

        // vlayout needs its own layout manager; the DelegateAdapter below is built on this same
        // instance, so the two must stay paired.
        val layoutManager = VirtualLayoutManager(mBaseContext)
        this.requireView().findViewById<RecyclerView>(R.id.workRecyclerView).layoutManager =
                layoutManager

        // Sections render in insertion order: header, statistics grid, line, then the feature
        // tiles.
        val delegateAdapters = LinkedList<DelegateAdapter.Adapter<out RecyclerView.ViewHolder>>()


        // Header section with one item. It binds from the baseInfo captured by this call, not from
        // mBaseInfoData.
        delegateAdapters.add(
                object : BmsgDelegateAdapter(
                        mBaseContext,
                        LinearLayoutHelper(),
                        R.layout.item_work_avator,
                        1,
                        avatorType
                ) {
                    // baseInfo.data was checked non-null at the top of showBaseInfo, so the reads
                    // below rely on that check; each nullable field is turned into text with
                    // toString, so a missing one shows as "null".
                    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                        super.onBindViewHolder(holder, position)
                        // called when the VH bind to the position

                        val doctorAvator: ImageView = holder.getView(R.id.doctorAvator)
                        val doctorName: TextView = holder.getView(R.id.doctorName)
                        val doctorHospital: TextView = holder.getView(R.id.doctorHospital)
                        val doctorLevel: TextView = holder.getView(R.id.doctorLevel)

                        Glide.with(mBaseContext).load(baseInfo.data.headimg.toString()).into(doctorAvator)
                        doctorName.text = baseInfo.data.name.toString()
                        doctorHospital.text = baseInfo.data.yiyuan.toString()
                        doctorLevel.text = baseInfo.data.zhicheng.toString()

                    }
                })
        // Four columns with the 4 items below give a single row; the 15 dp margins are applied on
        // the left and right only.
        val gridLayoutHelper = GridLayoutHelper(4)
        gridLayoutHelper.setMargin(ConvertUtils.dp2px(15f), 0, ConvertUtils.dp2px(15f), 0)
        // The four positions map to month and total values of ask_info (positions 0 and 1) and of
        // shouyi_info (positions 2 and 3).
        delegateAdapters.add(
                object : BmsgDelegateAdapter(
                        mBaseContext,
                        gridLayoutHelper,
                        R.layout.item_work_grid,
                        4,
                        gridType
                ) {
                    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                        super.onBindViewHolder(holder, position)
                        // called when the VH bind to the position

                        LogUtils.e("position:$position")

                        val textNumber: TextView = holder.getView(R.id.textNumber)
                        val textTips: TextView = holder.getView(R.id.textTips)

                        // A position outside 0 to 3 would leave the recycled view's old text, but
                        // the item count of 4 keeps positions in that range.
                        when (position) {
                            0 -> {
                                textNumber.text = baseInfo.data.ask_info.month.toString()
                                textTips.text = "本月回答"
                            }
                            1 -> {
                                textNumber.text = baseInfo.data.ask_info.all.toString()
                                textTips.text = "累计回答"

                            }
                            2 -> {
                                textNumber.text = baseInfo.data.shouyi_info.month.toString()
                                textTips.text = "本月收益"
                            }
                            3 -> {
                                textNumber.text = baseInfo.data.shouyi_info.all.toString()
                                textTips.text = "累计收益"
                            }
                        }
                    }
                })
        // One-item divider section; its bind adds nothing to the base adapter.
        delegateAdapters.add(
                object : BmsgDelegateAdapter(
                        mBaseContext,
                        LinearLayoutHelper(),
                        R.layout.item_work_line,
                        1,
                        lineType
                ) {
                    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                        super.onBindViewHolder(holder, position)
                    }
                })

        // Two columns without auto expand, so a last odd tile keeps its single-column width
        // instead of stretching across the row.
        val grid2LayoutHelper = GridLayoutHelper(2)
        grid2LayoutHelper.setAutoExpand(false)
        grid2LayoutHelper.setMarginLeft(ConvertUtils.dp2px(15f))
        grid2LayoutHelper.setMarginRight(ConvertUtils.dp2px(15f))
        grid2LayoutHelper.setMarginBottom(ConvertUtils.dp2px(15f))
        grid2LayoutHelper.setMarginTop(ConvertUtils.dp2px(25f))
        // The 19 dp horizontal gap and the 15 dp side margins are repeated in the height formula
        // in onBindViewHolder; changing one without the other makes the tiles stop being square.
        grid2LayoutHelper.setHGap(ConvertUtils.dp2px(19f))
        grid2LayoutHelper.setVGap(ConvertUtils.dp2px(19f))
        // The item count is 3 or 5 based on dimissTuWen; it must equal grid2Texts.size, because
        // the last line of the bind reads grid2Texts at each position.
        delegateAdapters.add(
                object : BmsgDelegateAdapter(
                        mBaseContext,
                        grid2LayoutHelper,
                        R.layout.item_work_grid2,
                        if (dimissTuWen) 3 else 5,
                        grid2Type
                ) {
                    // Each tile gets its background, icon, badge and click action here. For
                    // features with a status code, the code picks either a direct launch or a
                    // status label plus a dialog, and the label text is the value of the when
                    // expression while the click listener is set as a side effect inside the same
                    // branch.
                    @SuppressLint(value = ["ResourceAsColor"])
                    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                        super.onBindViewHolder(holder, position)
                        // called when the VH bind to the position
                        val layoutParams = holder.itemView.layoutParams
                        // Makes each tile as tall as one column is wide: screen width minus both
                        // 15 dp margins minus the 19 dp gap, split in two. On a 1080 px screen at
                        // 3x density that is (1080 - 90 - 57) / 2 = 466 px, rounded down by
                        // integer division.
                        layoutParams.height = (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(
                                15f
                        ) * 2 - ConvertUtils.dp2px(19f)
                                ) / 2
                        holder.itemView.layoutParams = layoutParams


                        val indicatorNumber: TextView = holder.getView(R.id.indicatorNumber)
                        val grid2Text: TextView = holder.getView(R.id.grid2Text)
                        val grid2SubText: TextView = holder.getView(R.id.grid2SubText)
                        val grid2Image: ImageView = holder.getView(R.id.grid2Image)

                        // The three-tile order is free consult, audio, articles; the five-tile
                        // order adds the image-text tile at 1 and the book tile at 3.
                        if (dimissTuWen) {
                            when (position) {
                                0 -> {
                                    holder.itemView.background =
                                            resources.getDrawable(R.drawable.corners_ebf9fd)
                                    grid2Image.setImageResource(R.mipmap.ic_tuwen)
                                    // freeCount as it stood at bind time; a later getWorkNum reply
                                    // does not refresh this badge.
                                    showNumber(freeCount, indicatorNumber)
                                    grid2SubText.visibility = View.INVISIBLE
                                    holder.itemView.setOnClickListener {
                                        FreeZiXunActivity.forward(mBaseContext)

                                    }

                                }
                                1 -> {
                                    holder.itemView.background =
                                            resources.getDrawable(R.drawable.corners_fdfbed)
                                    grid2Image.setImageResource(R.mipmap.ic_yuyin2)
                                    showNumber(0, indicatorNumber)
                                    // In this layout only audio_open 2 opens VoiceScienceActivity
                                    // directly. Every other code shows the subtitle, with the text
                                    // and click action chosen below.
                                    if (mBaseInfoData?.audio_open == 2) {
                                        grid2SubText.visibility = View.INVISIBLE
                                        holder.itemView.setOnClickListener {
                                            VoiceScienceActivity.forward(mBaseContext)
                                        }
                                    } else {
                                        grid2SubText.visibility = View.VISIBLE
                                        grid2SubText.text =
                                                when (mBaseInfoData?.audio_open) {
                                                    // Code 0 offers the apply dialog, which can submit a
                                                    // new request for audio.
                                                    0 -> {
                                                        //申请开通
                                                        holder.itemView.setOnClickListener {
                                                            currentType = audioType
                                                            showApplyDialog(apply)
                                                        }
                                                        "申请开通"
                                                    }
                                                    1 -> {
                                                        //审核中
                                                        holder.itemView.setOnClickListener {
                                                            currentType = audioType
                                                            showApplyDialog(applyShenHe)
                                                        }
                                                        "审核中"
                                                    }
                                                    // Codes 3 and 4 show an empty subtitle and set no
                                                    // click listener in this branch.
                                                    3 -> {
                                                        //无语音科普
                                                        ""
                                                    }
                                                    4 -> {
                                                        ""
                                                    }
                                                    else -> {
                                                        // Any code other than 0 to 4, including null when no
                                                        // data is loaded, is treated as a rejected request
                                                        // and shows the rejection dialog with
                                                        // audio_check_reason.
                                                        holder.itemView.setOnClickListener {
                                                            currentType = audioType
                                                            showApplyDialog(
                                                                    applyShenHeFailure
                                                            )
                                                        }
                                                        "申请未通过"
                                                    }
                                                }
                                    }

                                }
                                // Opens kepu_url in the web view; if the field is null, toString
                                // passes the text "null" as the address.
                                2 -> {
                                    holder.itemView.background =
                                            resources.getDrawable(R.drawable.corners_edf3fd)
                                    grid2Image.setImageResource(R.mipmap.ic_book2)
                                    showNumber(0, indicatorNumber)
                                    grid2SubText.visibility = View.INVISIBLE
                                    holder.itemView.setOnClickListener {

                                        WebViewActivity.forward(
                                                mBaseContext,
                                                mBaseInfoData?.kepu_url.toString(),
                                                "科普文章"
                                        )
                                    }

                                }
                            }
                        } else {
                            // The five-tile layout. For the image-text, audio and book tiles,
                            // codes 2 and 3 both launch the feature directly, unlike the
                            // three-tile audio tile above, which launches only on 2.
                            when (position) {
                                0 -> {
                                    holder.itemView.background =
                                            resources.getDrawable(R.drawable.corners_ebf9fd)
                                    grid2Image.setImageResource(R.mipmap.ic_tuwen)
                                    showNumber(freeCount, indicatorNumber)
                                    grid2SubText.visibility = View.INVISIBLE
                                    holder.itemView.setOnClickListener {

                                        FreeZiXunActivity.forward(mBaseContext)
                                    }
                                }
                                1 -> {
                                    holder.itemView.background =
                                            resources.getDrawable(R.drawable.corners_ecfbf3)
                                    grid2Image.setImageResource(R.mipmap.ic_tuwen3)
                                    // Only the free, image-text and book tiles show server counts;
                                    // the audio and articles tiles pass 0, which hides their
                                    // badge.
                                    showNumber(tuWenCount, indicatorNumber)

                                    // Code 0 asks to apply, 1 shows the pending-review dialog, 4
                                    // shows the contact-support notice, and anything else, null
                                    // included, shows the rejection dialog.
                                    if (mBaseInfoData?.image_text_open == 2 || mBaseInfoData?.image_text_open == 3) {
                                        grid2SubText.visibility = View.INVISIBLE
                                        holder.itemView.setOnClickListener {
                                            OnlineZiXunActivity.forward(mBaseContext)
                                        }
                                    } else {
                                        grid2SubText.visibility = View.VISIBLE
                                        grid2SubText.text =
                                                when (mBaseInfoData?.image_text_open) {
                                                    0 -> {
                                                        //申请开通
                                                        holder.itemView.setOnClickListener {
                                                            currentType = tuWenType
                                                            showApplyDialog(apply)
                                                        }
                                                        "申请开通"
                                                    }
                                                    1 -> {
                                                        //审核中
                                                        holder.itemView.setOnClickListener {
                                                            currentType = tuWenType
                                                            showApplyDialog(applyShenHe)
                                                        }
                                                        "审核中"
                                                    }
                                                    // This branch sets currentType to jiabanType before
                                                    // opening the prohibitUse dialog; that dialog's text
                                                    // does not depend on currentType, because the
                                                    // prohibitUse text overrides it.
                                                    4 -> {
                                                        holder.itemView.setOnClickListener {
                                                            currentType = jiabanType
                                                            showApplyDialog(prohibitUse)
                                                        }
                                                        "禁用"
                                                    }
                                                    else -> {
                                                        holder.itemView.setOnClickListener {
                                                            currentType = tuWenType
                                                            showApplyDialog(
                                                                    applyShenHeFailure
                                                            )
                                                        }
                                                        "申请未通过"
                                                    }
                                                }
                                    }
                                }
                                2 -> {
                                    holder.itemView.background =
                                            resources.getDrawable(R.drawable.corners_fdfbed)
                                    grid2Image.setImageResource(R.mipmap.ic_yuyin2)
                                    showNumber(0, indicatorNumber)
                                    // Same status mapping as the image-text tile, applied to
                                    // audio_open with audio_check_reason for the rejection case.
                                    if (mBaseInfoData?.audio_open == 2 || mBaseInfoData?.audio_open == 3) {
                                        grid2SubText.visibility = View.INVISIBLE
                                        holder.itemView.setOnClickListener {
                                            VoiceScienceActivity.forward(mBaseContext)
                                        }
                                    } else {
                                        grid2SubText.visibility = View.VISIBLE
                                        grid2SubText.text =
                                                when (mBaseInfoData?.audio_open) {
                                                    0 -> {
                                                        //申请开通
                                                        holder.itemView.setOnClickListener {
                                                            currentType = audioType
                                                            showApplyDialog(apply)
                                                        }

                                                        "申请开通"
                                                    }
                                                    1 -> {
                                                        //审核中
                                                        holder.itemView.setOnClickListener {
                                                            currentType = audioType
                                                            showApplyDialog(applyShenHe)
                                                        }
                                                        "审核中"
                                                    }
                                                    4 -> {
                                                        holder.itemView.setOnClickListener {
                                                            currentType = jiabanType
                                                            showApplyDialog(prohibitUse)
                                                        }
                                                        "禁用"
                                                    }
                                                    else -> {
                                                        holder.itemView.setOnClickListener {
                                                            currentType = audioType
                                                            showApplyDialog(
                                                                    applyShenHeFailure
                                                            )
                                                        }
                                                        "申请未通过"
                                                    }
                                                }
                                    }

                                }
                                3 -> {
                                    holder.itemView.background =
                                            resources.getDrawable(R.drawable.corners_fff1f0)
                                    grid2Image.setImageResource(R.mipmap.ic_jia)
                                    showNumber(jiabanCount, indicatorNumber)

                                    // Codes 2 and 3 open h5_url in the web view with an empty
                                    // title and the extra true flag; a null h5_url arrives as the
                                    // text "null".
                                    if (mBaseInfoData?.book_open == 2 || mBaseInfoData?.book_open == 3) {
                                        grid2SubText.visibility = View.INVISIBLE
                                        holder.itemView.setOnClickListener {
                                            // The arguments differ from the articles tile: an
                                            // empty title and a fourth true argument, whose
                                            // meaning is defined by WebViewActivity.forward.
                                            WebViewActivity.forward(
                                                    mBaseContext,
                                                    mBaseInfoData?.h5_url.toString(),
                                                    "",
                                                    true
                                            )
                                        }
                                    } else {
                                        grid2SubText.visibility = View.VISIBLE
                                        grid2SubText.text =
                                                when (mBaseInfoData?.book_open) {
                                                    // For the book tile every dialog branch sets
                                                    // currentType to jiabanType, so a rejection shows
                                                    // book_check_reason and an apply request is sent
                                                    // with type 4.
                                                    0 -> {
                                                        //申请开通
                                                        holder.itemView.setOnClickListener {
                                                            currentType = jiabanType
                                                            showApplyDialog(apply)
                                                        }
                                                        "申请开通"
                                                    }
                                                    1 -> {
                                                        //审核中
                                                        holder.itemView.setOnClickListener {
                                                            currentType = jiabanType
                                                            showApplyDialog(applyShenHe)
                                                        }
                                                        "审核中"
                                                    }
                                                    4 -> {
                                                        holder.itemView.setOnClickListener {
                                                            currentType = jiabanType
                                                            showApplyDialog(prohibitUse)
                                                        }
                                                        "禁用"
                                                    }
                                                    else -> {
                                                        holder.itemView.setOnClickListener {
                                                            currentType = jiabanType
                                                            showApplyDialog(
                                                                    applyShenHeFailure
                                                            )
                                                        }
                                                        "申请未通过"
                                                    }
                                                }
                                    }
                                }
                                // Same as the three-tile layout's position 2: no badge, no
                                // subtitle, and it opens kepu_url.
                                4 -> {
                                    holder.itemView.background =
                                            resources.getDrawable(R.drawable.corners_edf3fd)
                                    grid2Image.setImageResource(R.mipmap.ic_book2)
                                    showNumber(0, indicatorNumber)
                                    grid2SubText.visibility = View.INVISIBLE
                                    holder.itemView.setOnClickListener {

                                        WebViewActivity.forward(
                                                mBaseContext,
                                                mBaseInfoData?.kepu_url.toString(),
                                                "科普文章"
                                        )
                                    }

                                }
                            }
                        }
                        // Runs after the when for every position, so the label is set even for the
                        // tiles whose branches only set listeners; get throws if position is past
                        // the end of grid2Texts.
                        grid2Text.text = grid2Texts.get(position)
                    }
                })

        // The adapter wraps the same layout manager that was set on the RecyclerView above, which
        // vlayout needs in order to place each section.
        val delegateAdapter = DelegateAdapter(layoutManager)

        delegateAdapter.setAdapters(delegateAdapters)

        // Setting the adapter last replaces any list built by an earlier call, which is what makes
        // showBaseInfo a full rebuild.
        this.requireView().findViewById<RecyclerView>(R.id.workRecyclerView).adapter = delegateAdapter

    }

    /**
     * Shows a count badge, hides it for zero, and changes its size rule at three digits.
     */
    fun showNumber(number: Int, numberText: TextView) {
        if (number != 0) {
            val layoutParams = numberText.layoutParams

            // Three or more digits no longer fit the fixed circle, so the badge wraps its text
            // with 1 dp side padding; for example, 150 wraps while 99 stays in the 14 dp square.
            // Negative counts also take the square path, since they are neither zero nor above 99.
            if (number > 99) {
                layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                layoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
                numberText.setPadding(ConvertUtils.dp2px(1f), 0, ConvertUtils.dp2px(1f), 0)
            } else {
                layoutParams.height = ConvertUtils.dp2px(14f)
                layoutParams.width = ConvertUtils.dp2px(14f)
                numberText.setPadding(0, 0, 0, 0)
            }

            numberText.visibility = View.VISIBLE

            numberText.text = number.toString()
        } else {
            // GONE rather than INVISIBLE, so a zero badge takes no space in the tile's layout.
            numberText.visibility = View.GONE
        }
    }

    /**
     * Pushes the content below the status bar by padding the root view with the bar's height; it
     * depends on requireView, so it may only run once the view exists.
     */
    private fun dealStatus() {
        val workRoot: ConstraintLayout = this.requireView().findViewById(R.id.workBenchRoot)
        workRoot.setPadding(0, StatusBarUtils.getHeight(mBaseContext), 0, 0)
    }

    /**
     * Builds and shows a modal dialog for the feature in currentType, in the mode given by
     * dialogType (apply, applyShenHe, applyShenHeFailure or prohibitUse). Callers must set
     * currentType first, since both the text and any request it sends read it.
     */
    fun showApplyDialog(dialogType: Int) {

        var dialogView: View = View.inflate(mBaseContext, R.layout.dialog_apply_view, null)

        val dialogContent: TextView = dialogView.findViewById(R.id.dialogContent)

        // tellType has its own text here, but no tile in this file sets currentType to it; any
        // value other than the three named ones falls to the book text.
        when (currentType) {
            tuWenType -> {
                dialogContent.text = "开通图文咨询功能，需提交后等待人工审核！确定提交开通申请吗？"
            }
            tellType -> {
                dialogContent.text = "开通电话咨询功能，需提交后等待人工审核！确定提交开通申请吗？"
            }
            audioType -> {
                dialogContent.text = "开通语音科普功能，需提交后等待人工审核！确定提交开通申请吗？"
            }
            else -> {
                dialogContent.text = "开通加班门诊功能，需提交后等待人工审核！确定提交开通申请吗？"
            }
        }

        // prohibitUse replaces the feature text with a contact-support line, whatever currentType
        // is.
        if (dialogType == prohibitUse) {
            dialogContent.text = "请联系平台客服!"
        }

        // Created before the branches so each button's click listener can capture it and dismiss
        // it.
        val dialog = MaterialDialog(mBaseContext)

        // Both review modes swap in a different layout, so the text set on the first view above is
        // dropped for them; their dialogContent comes from the new layout.
        if (dialogType == applyShenHe) {
            dialogView = View.inflate(mBaseContext, R.layout.dialog_shenhe_view, null)
            val applyBtn = dialogView.findViewById<TextView>(R.id.dialogSureButton)
            val dialogClose = dialogView.findViewById<ImageView>(R.id.dialogClose)
            applyBtn.setOnClickListener { dialog.dismiss() }
            dialogClose.setOnClickListener { dialog.dismiss() }
        } else if (dialogType == applyShenHeFailure) {
            // The rejection mode reuses the review layout, then changes its icon and heading and
            // fills in the reason and a dial link.
            dialogView = View.inflate(mBaseContext, R.layout.dialog_shenhe_view, null)
            val applyBtn = dialogView.findViewById<TextView>(R.id.dialogSureButton)
            val shenHeIcon = dialogView.findViewById<ImageView>(R.id.shenHeIcon)
            val shenHeText = dialogView.findViewById<TextView>(R.id.shenHeText)
            val dialogClose = dialogView.findViewById<ImageView>(R.id.dialogClose)
            val dialogSubContent = dialogView.findViewById<TextView>(R.id.dialogContent)
            shenHeIcon.setImageResource(R.mipmap.shenhe_failure)
            shenHeText.text = "申请未通过"
            // The reason follows currentType, falling back to the audio reason for any other
            // value; a null reason shows as the text "null".
            val reason: String = when (currentType) {
                tuWenType -> {
                    mBaseInfoData?.image_text_reason.toString()
                }
                audioType -> {
                    mBaseInfoData?.audio_check_reason.toString()
                }
                jiabanType -> {
                    mBaseInfoData?.book_check_reason.toString()
                }
                else -> {
                    mBaseInfoData?.audio_check_reason.toString()
                }
            }

            // The phone number goes last in the text, so the color span below can run from its
            // first occurrence to the end.
            dialogSubContent.text =
                    "原因：$reason \n 如需帮助，请联系客服：${mBaseInfoData?.website_tel}"
            val content = dialogSubContent.text.toString()
            // The span starts at the first place the website_tel text appears. A null tel appears
            // as "null" both in the template and in the search, so it is still found; if the
            // reason contains the same text, coloring starts there instead.
            val styleSpan = SpannableStringBuilder(dialogSubContent.text.toString())
            val foregroundColorSpan =
                    ForegroundColorSpan(resources.getColor(R.color.c_66B243))
            // EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at either edge
            // of the span.
            styleSpan.setSpan(
                    foregroundColorSpan,
                    content.indexOf(mBaseInfoData?.website_tel.toString()),
                    content.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            dialogSubContent.text = styleSpan
            // The whole text view dials the number with dashes removed, so "12-34" is dialed as
            // "1234".
            dialogSubContent.setOnClickListener {
                PhoneUtils.dial(
                        mBaseInfoData?.website_tel.toString().replace("-", "")
                )
            }

            applyBtn.setOnClickListener { dialog.dismiss() }
            dialogClose.setOnClickListener { dialog.dismiss() }
        } else if (dialogType == prohibitUse) {
            // Keeps the apply layout but retitles it and hides cancel, leaving confirm and close,
            // both of which only dismiss.
            val title = dialogView.findViewById<TextView>(R.id.dialogTitle)
            title.text = "温馨提示"
            val applyBtn = dialogView.findViewById<TextView>(R.id.dialogSureButton)
            val dialogCancelButton = dialogView.findViewById<TextView>(R.id.dialogCancelButton)
            val dialogClose = dialogView.findViewById<ImageView>(R.id.dialogClose)
            applyBtn.setOnClickListener { dialog.dismiss() }
            dialogClose.setOnClickListener { dialog.dismiss() }
            dialogCancelButton.visibility = View.GONE
        } else {
            // Default apply mode: only the confirm button sends the request, and it dismisses the
            // dialog right after starting it, without waiting for the reply.
            val applyBtn = dialogView.findViewById<TextView>(R.id.dialogSureButton)
            val cancelDialog = dialogView.findViewById<TextView>(R.id.dialogCancelButton)
            val dialogClose = dialogView.findViewById<ImageView>(R.id.dialogClose)
            applyBtn.setOnClickListener {
                applyOpenTuWenOrTell()
                dialog.dismiss()
            }
            cancelDialog.setOnClickListener { dialog.dismiss() }
            dialogClose.setOnClickListener { dialog.dismiss() }
        }

        // Not cancelable, so back presses and outside taps do nothing; only the dialog's own
        // buttons close it.
        dialog.cornerRadius(ConvertUtils.dp2px(5f).toFloat())
        dialog.setCancelable(false)
        dialog.customView(view = dialogView)
        dialog.show()
    }

    /**
     * Posts an open request for the feature in currentType; the reply comes back on the callback
     * below.
     */
    private fun applyOpenTuWenOrTell() {
        val jsonObject = JSONObject()
        // The type sent equals currentType for 1 to 3, and anything else is sent as 4; for
        // example, after a book tile tap currentType is 4 and so is the type.
        when (currentType) {
            tuWenType -> {
                jsonObject.put("type", 1)
            }
            tellType -> {
                jsonObject.put("type", 2)
            }
            audioType -> {
                jsonObject.put("type", 3)
            }
            else -> {
                jsonObject.put("type", 4)
            }
        }

        // The body is a one-field JSON string such as {"type":3}.
        RequestManager.applyOpenTuWenOrTell(jsonObject.toString(),
                object : RequestManager.RequestManagerCallback<ApplyOpenTuWenOrTellBean> {
                    override fun requestSuccess(t: ApplyOpenTuWenOrTellBean) {
                        super.requestSuccess(t)

                        BuguToastUtils.showShort(t.data.message)

                        // Reloads only when the context is a MainActivity, so the tiles pick up
                        // the new status code; in any other host the toast is the only update. The
                        // null check also covers a fragment that is no longer attached.
                        if (context != null && context is MainActivity) {
                            getBaseInfo()
                        }
                    }

                    // Server or network errors are only shown as a toast; currentType and the
                    // tiles stay as they were.
                    override fun requestFailure(errorMsg: String) {
                        super.requestFailure(errorMsg)
                        BuguToastUtils.showShort(errorMsg)
                    }
                })
    }

}
