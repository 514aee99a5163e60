/*
 * Shows the detail of one question the doctor has answered, with the answer and the follow-up
 * thread below it. getQuestionDetail fetches the question by id and stores it in dataBean. It
 * inserts the answer as the first comment, then calls showData, which fills the header and
 * attaches fresh adapters. AAdapter renders a single answer row whose nested ItemAdapter lists the
 * remaining comments, and ItemPicAdapter shows each comment's attachments. Writing an answer or a
 * reply starts WriteAnswerActivity with request code 1 or 2. onActivityResult then reloads the
 * detail for code 1, or refreshes the badge and closes for code 2.
 */
package com.lanneto.doctor.ui.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cc.shinichi.library.ImagePreview
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.BuguApplication
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.AlreadyAskAnswerBean
import com.lanneto.doctor.bean.QuestionDetailBean
import com.lanneto.doctor.bean.QuestionDetailBean.DataBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BadgeUtils
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.view.MineDividerItemDecoration
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_q_a_detail_mine.*
import java.net.URL
import java.util.ArrayList

class QADetailMineActivity : BaseActivity() {

    companion object {
        /**
         * 是否显示回答问题按钮
         */
        val showDoAnswer = "showDoAnswer"
        /**
         * Intent extra key for the list type that replaces the default in requestType.
         */
        val requestTypeKey = "requestTypeKey"
        /**
         * Intent extra key for the question id that getQuestionDetail sends to the server.
         */
        val questionIdKey = "questionIdKey"
    }

    /**
     * Read from the intent in onCreate before getQuestionDetail runs, which passes it to
     * RequestManager.questionDetail.
     */
    lateinit var questionId: String
    /**
     * Assigned only in the success callback of getQuestionDetail, and replaced wholesale on each
     * reload; every adapter reads it, so they are created only in showData after it is set.
     */
    lateinit var dataBean: DataBean
    /**
     * Kept unless the intent supplies a non-empty requestTypeKey extra.
     */
    var requestType = "answered_questions"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_q_a_detail_mine)
        questionId = intent.getStringExtra(questionIdKey)
        // A missing or empty extra leaves the default value in place.
        intent.getStringExtra(requestTypeKey)?.let {
            if (!TextUtils.isEmpty(it)) {
                requestType = it
            }
        }
        dealStatus()
        //是否显示回答问题按钮
        if (!intent.getBooleanExtra(showDoAnswer, true)) {
            writeAnswerMine.visibility = View.GONE
        }
        getQuestionDetail()
        qaPicRecyclerViewMine.layoutManager = GridLayoutManager(this, 4)
        recyclerViewA.layoutManager = LinearLayoutManager(this)
        recyclerViewA.addItemDecoration(MineDividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        writeAnswerMine.setOnClickListener {
            // A tap that arrives before the first detail response has set dataBean does nothing.
            if (!this::dataBean.isInitialized) return@setOnClickListener
            val intent = Intent(this@QADetailMineActivity, WriteAnswerActivity::class.java)
            intent.putExtra("contentId", "${dataBean.id}")
            // Request code 1 maps to the branch in onActivityResult that reloads the detail.
            startActivityForResult(intent, 1)
        }
    }

    /**
     * 处理回答问题与回复追问的返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            //回答问题后刷新详情
            getQuestionDetail()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            //回复追问
            BadgeUtils.updateBadge(BuguApplication.context)
            // After a follow-up reply, the badge is refreshed and the screen closes instead of
            // reloading.
            finish()
        }
    }

    private fun dealStatus() {
        // Grows the bar by the status bar height and pads its top by the same amount, so its
        // content sits below the status bar; e.g. a 48 px bar with a 24 px status bar becomes 72
        // px with 24 px of top padding.
        topBar.layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this)
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
        centerText.text = "问答详情"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        leftImage.setOnClickListener { finish() }
    }

    /**
     * Each call shows the loading view, and both callbacks dismiss it; a failure leaves the screen
     * as it was. Called from onCreate and again after an answer is written.
     */
    private fun getQuestionDetail() {
        showLoading()
        RequestManager.questionDetail(questionId, object : RequestManager.RequestManagerCallback<QuestionDetailBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
            }

            override fun requestSuccess(t: QuestionDetailBean) {
                super.requestSuccess(t)
                dismissLoading()
                dataBean = t.data
                // A null or empty comment list becomes a new list, so the insert at index 0 below
                // always has a list to work on.
                if (dataBean.comment == null || dataBean.comment.isEmpty()) {
                    dataBean.comment = ArrayList()
                }
                // Builds a comment from the answer's content and time and puts it first; e.g. two
                // follow-ups from the server become [answer, f1, f2]. AAdapter shows this entry in
                // its header row and leaves it out of the nested list.
                val byLastSelf = DataBean.CommentBean()
                byLastSelf.content = dataBean.answer.content
                byLastSelf.user_id = dataBean.user_id
                byLastSelf.created_at = dataBean.answer.created_at
                dataBean.comment.add(0, byLastSelf)
                showData()
            }
        })
    }

    private fun getMineAskAnswerList(page: Int, pageSize: Int) {
        showLoading()
        RequestManager.getAlReadyAskAnswerList(SPUtils.getInstance()
            .getString("token"), page, pageSize, requestType,
            object : RequestManager.RequestManagerCallback<AlreadyAskAnswerBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    dismissLoading()
                    BuguToastUtils.showShort(errorMsg)
                }

                override fun requestSuccess(t: AlreadyAskAnswerBean) {
                    super.requestSuccess(t)
                    dismissLoading()
                    if (t.code != 200) {
                        requestFailure("${t.msg}")
                    }
                }
            })
    }

    /**
     * Fills the header views from dataBean and attaches new adapters, so a reload rebinds the
     * whole screen from the latest response.
     */
    private fun showData() {
        questionTitleMine.text = "\t\t\t\t${dataBean.title}"
        personTextMine.text = "${dataBean.old} · ${dataBean.sex}"
        if (TextUtils.isEmpty(dataBean.description)) {
            qaContent.visibility = View.GONE
        } else {
            qaContent.visibility = View.VISIBLE
            // The description is rendered as HTML rather than as plain text.
            qaContent.text = Html.fromHtml("${dataBean.description}")
        }

        // The reward takes precedence over the platform subsidy, and the label is hidden with no
        // text when both are zero; e.g. a price of "0.00" parses to 0f, so the subsidy is checked
        // next.
        if (dataBean.price.toFloat() != 0f) {
            quanShangMoneyMine.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_money2, 0, 0, 0)
            quanShangMoneyMine.text = "悬赏￥${dataBean.price}"
        } else {
            if (dataBean.pingtai_butie.toFloat() != 0f) {
                quanShangMoneyMine.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_money2, 0, 0, 0)
                quanShangMoneyMine.text = "平台补贴${dataBean.pingtai_butie}"
            } else {
                quanShangMoneyMine.visibility = View.INVISIBLE
            }
        }
        timeMine.text = "${dataBean.from_now_by_hour}"
        qaPicRecyclerViewMine.adapter = QAPicAdapter()
        recyclerViewA.adapter = AAdapter()
    }

    inner class QAPicAdapter : RecyclerView.Adapter<QAPicViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QAPicViewHolder =
            QAPicViewHolder(LayoutInflater.from(this@QADetailMineActivity).inflate(R.layout.item_qa_pic, parent, false))

        /**
         * Counting also hides the image grid and clears its padding when the question has no
         * images.
         */
        override fun getItemCount(): Int {
            val i = if (dataBean.img != null && dataBean.img.size != 0) {
                dataBean.img.size
            } else {
                0
            }
            if (i == 0) {
                qaPicRecyclerViewMine.visibility = View.INVISIBLE
                qaPicRecyclerViewMine.setPadding(0, 0, 0, 0)
            }
            return i
        }

        override fun onBindViewHolder(holder: QAPicViewHolder, position: Int) {
            val img = dataBean.img
            Glide.with(this@QADetailMineActivity).load(URL(img[position])).into(holder.img)
            // A tap opens the full-screen preview at the tapped index over the whole image list,
            // with the download button turned off.
            holder.itemView.setOnClickListener {
                ImagePreview.getInstance().setContext(this@QADetailMineActivity)
                    .setIndex(position)
                    .setShowCloseButton(true)
                    .setImageList(img)
                    .start()
                //去掉保存
                ImagePreview.getInstance().isShowDownButton = false
            }
        }
    }

    /**
     * Caches the single image view of an item_qa_pic row.
     */
    class QAPicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img: ImageView = itemView.findViewById(R.id.img)
    }

    inner class AAdapter : RecyclerView.Adapter<AViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AViewHolder =
            AViewHolder(LayoutInflater.from(this@QADetailMineActivity).inflate(R.layout.item_qa, parent, false))

        /**
         * Returns at most 1: one row for the answer whenever the comment list is non-empty, which
         * getQuestionDetail guarantees by inserting the answer.
         */
        override fun getItemCount(): Int {
            var count = 0
            if (dataBean != null && dataBean.comment != null && dataBean.comment.isNotEmpty()) {
                count++
            }
            return count
        }

        override fun onBindViewHolder(holder: AViewHolder, position: Int) {
            // Entry 0 is the answer inserted by getQuestionDetail and fills the row's own views;
            // the remaining entries go to the nested list.
            val commentBean = dataBean.comment[0]
            //设置医生头像
            Glide.with(this@QADetailMineActivity).load("${dataBean.doctor.small_img}").placeholder(R.mipmap.ic_doctor)
                .into(holder.ic_doctor)
            holder.qaContent.text = "${commentBean.content}"
            holder.mineATime.text = "${commentBean.created_at}"
            holder.itemRecyclerView.layoutManager = LinearLayoutManager(this@QADetailMineActivity)
            // Copies the list before dropping entry 0 so that dataBean.comment keeps the answer
            // for later binds; e.g. [answer, f1, f2] leaves [f1, f2] for ItemAdapter.
            val list = ArrayList<DataBean.CommentBean>()
            for (bean in dataBean.comment) {
                list.add(bean)
            }
            list.removeAt(0)
            holder.itemRecyclerView.adapter = ItemAdapter(list)
        }
    }

    /**
     * Holds the doctor avatar, answer text, answer time and nested thread list of one item_qa row,
     * all looked up once when the holder is created.
     */
    class AViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var ic_doctor: ImageView
        lateinit var qaContent: TextView
        val mineATime: TextView
        lateinit var itemRecyclerView: RecyclerView

        init {
            itemRecyclerView = itemView.findViewById(R.id.itemRecyclerView)
            ic_doctor = itemView.findViewById(R.id.ic_doctor)
            qaContent = itemView.findViewById(R.id.qaContent)
            mineATime = itemView.findViewById(R.id.mineATime)
        }
    }

    /**
     * Lists the follow-up thread below the answer, one row per comment, labelled by who wrote it.
     */
    inner class ItemAdapter(var list: ArrayList<DataBean.CommentBean>) : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
            ItemViewHolder(LayoutInflater.from(this@QADetailMineActivity)
                .inflate(R.layout.item_item_qa, parent, false))

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val commentBean = list[position]
            // Only type "user" counts as a patient follow-up; any other value, including null, is
            // shown as a doctor reply.
            if (commentBean.type == "user") {
                holder.itemIcon.setImageResource(R.mipmap.ic_zhui)
                holder.itemContent.text = "患者追问"
            } else {
                holder.itemIcon.setImageResource(R.mipmap.ic_da)
                holder.itemContent.text = "医生回复"
            }
            holder.itemTime.text = "${commentBean.created_at}"
            holder.itemDesc.text = commentBean.content
            // The attachment grid is given an adapter only when the comment has attachments; a
            // recycled row loses the one it had before.
            if (commentBean.fujian != null && commentBean.fujian.isNotEmpty()) {
                holder.itemPicRecyclerView.layoutManager = GridLayoutManager(this@QADetailMineActivity, 4)
                holder.itemPicRecyclerView.adapter = ItemPicAdapter(commentBean.fujian)
            } else {
                holder.itemPicRecyclerView.adapter = null
            }
            //是患者追问且为最后一条时展示回复按钮
            if (position == itemCount - 1 && commentBean.type == "user") {
                holder.replyText.visibility = View.VISIBLE
                holder.replyText.setOnClickListener {
                    val intent = Intent(this@QADetailMineActivity, WriteAnswerActivity::class.java)
                    intent.putExtra("type", WriteAnswerActivity.answerQA)
                    intent.putExtra("contentId", "${dataBean.id}")
                    intent.putExtra("answerQaType", 2)
                    startActivityForResult(intent, 2)
                }
            } else {
                holder.replyText.visibility = View.GONE
            }
        }
    }

    /**
     * Views of one item_item_qa row, looked up once when the holder is created.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var itemIcon: ImageView
        lateinit var itemContent: TextView
        lateinit var itemTime: TextView
        lateinit var itemDesc: TextView
        lateinit var itemPicRecyclerView: RecyclerView
        lateinit var replyText: TextView

        init {
            itemIcon = itemView.findViewById(R.id.itemIcon)
            itemContent = itemView.findViewById(R.id.itemContent)
            itemTime = itemView.findViewById(R.id.itemTime)
            itemDesc = itemView.findViewById(R.id.itemDesc)
            itemPicRecyclerView = itemView.findViewById(R.id.itemPicRecyclerView)
            replyText = itemView.findViewById(R.id.replyText)
        }
    }

    /**
     * Shows a comment's attachment URLs in a four-column grid; a tap opens the same preview as
     * QAPicAdapter, over this comment's attachments only.
     */
    inner class ItemPicAdapter(var fujian: List<String>) : RecyclerView.Adapter<ItemPicViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemPicViewHolder {
            return ItemPicViewHolder(LayoutInflater.from(this@QADetailMineActivity)
                .inflate(R.layout.item_qa_pic, parent, false))
        }

        override fun getItemCount(): Int {
            // Equals fujian.size, including 0 for an empty list.
            return if (fujian.isNotEmpty()) fujian.size else 0
        }

        override fun onBindViewHolder(holder: ItemPicViewHolder, position: Int) {
            Glide.with(this@QADetailMineActivity).load("${fujian[position]}").into(holder.img)
            holder.itemView.setOnClickListener {
                ImagePreview.getInstance().setContext(this@QADetailMineActivity)
                    .setIndex(position)
                    .setShowCloseButton(true)
                    .setImageList(fujian)
                    .start()
                //去掉保存
                ImagePreview.getInstance().isShowDownButton = false
            }
        }
    }

    /**
     * Caches the image view of an attachment cell inflated from item_qa_pic.
     */
    class ItemPicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var img: ImageView

        init {
            img = itemView.findViewById(R.id.img)
        }
    }
}
