/*
 * Shows the full detail of one question. onCreate takes the first item of the list passed in the
 * intent, styles the top bar, and requests the detail by that item's id. On success the response
 * is stored in dataBean and showData fills in the title, asker info, HTML body, bounty label,
 * elapsed-time text and a four-column picture grid. Both answer buttons open WriteAnswerActivity
 * with the question id under request code 1, and an OK result from that screen closes this one
 * too.
 */
package com.lanneto.doctor.ui.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cc.shinichi.library.ImagePreview
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.AskAnswerBean
import com.lanneto.doctor.bean.QuestionDetailBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.StatusBarUtils
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_q_a_detail.*

class QADetailActivity : BaseActivity() {
    companion object {
        const val bean = "bean"
    }

    // Summary item from the caller's list. Only its id is read here, to fetch the full detail.
    lateinit var dataBeanOut: AskAnswerBean.DataBean.ListBean
    // Assigned only in requestSuccess. showData, both answer buttons and QAPicAdapter read it, so
    // they depend on the detail request having succeeded; the buttons ignore taps until then.
    lateinit var dataBean: QuestionDetailBean.DataBean

    private fun getQuestionDetail() {
        val id = "${dataBeanOut.id}"
        showLoading()
        RequestManager.questionDetail(id, object : RequestManager.RequestManagerCallback<QuestionDetailBean> {
            // On failure only the loading view is dismissed, so dataBean stays unset and nothing
            // is shown.
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
            }

            override fun requestSuccess(t: QuestionDetailBean) {
                super.requestSuccess(t)
                dismissLoading()
                dataBean = t.data
                showData()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_q_a_detail)
        // The extra under key bean is read as a serialized ArrayList, and only its element 0 is
        // kept.
        dataBeanOut = (intent.getSerializableExtra(bean) as ArrayList<AskAnswerBean.DataBean.ListBean>)[0]

        dealStatus()
        getQuestionDetail()
        val builder = SpannableStringBuilder("立即撰写 我的答案")
        // The end index is exclusive, so the colour covers exactly the first four characters,
        // stopping before the space.
        builder.setSpan(ForegroundColorSpan(resources.getColor(R.color.c_199AE4)), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        writeMyAnswer.text = builder
        // With four columns, six pictures form one row of four and a second row of two.
        qaPicRecyclerView.layoutManager = GridLayoutManager(this, 4)
        writeAnswer.setOnClickListener {
            if (!this::dataBean.isInitialized) return@setOnClickListener
            val intent = Intent(this, WriteAnswerActivity::class.java)
            intent.putExtra("contentId", "${dataBean.id}")
            startActivityForResult(intent, 1)
        }
        writeMyAnswer.setOnClickListener {
            if (!this::dataBean.isInitialized) return@setOnClickListener
            val intent = Intent(this, WriteAnswerActivity::class.java)
            intent.putExtra("contentId", "${dataBean.id}")
            startActivityForResult(intent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both answer buttons use request code 1, so a successful answer from either one closes
        // this detail screen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    private fun showData() {
        // The four leading tabs indent the start of the title text.
        questionTitle.text = "\t\t\t\t${dataBean.title}"
        personText.text = "${dataBean.old} · ${dataBean.sex}"

        // The description is parsed as HTML markup, so its tags become styled text instead of
        // showing as literal tags.
        qaContent.text = Html.fromHtml("${dataBean.description}")
        val pingtai_butie = dataBean.pingtai_butie.toFloat()

        // The subsidy takes priority over the reward. For example, pingtai_butie "5.0" shows the
        // subsidy, while "0" with price 20 shows the reward. When both are zero, INVISIBLE hides
        // the label but still keeps its space in the layout.
        if (pingtai_butie != 0.0f) {
            quanShangMoney.visibility = View.VISIBLE
            quanShangMoney.text = "平台补贴￥${dataBean.pingtai_butie}"
        } else if (dataBean.price != 0) {
            quanShangMoney.visibility = View.VISIBLE
            quanShangMoney.text = "悬赏￥${dataBean.price}"
        } else {
            quanShangMoney.visibility = View.INVISIBLE
        }
        time.text = "${dataBean.from_now_by_hour}"
        // The adapter is attached only when there is at least one picture. Otherwise the grid has
        // no adapter and stays empty.
        if (dataBean.img?.isNotEmpty() == true) {
            qaPicRecyclerView.adapter = QAPicAdapter()
        }

    }

    private fun dealStatus() {
        topBar.layoutParams.apply {
            // The bar's height grows by the status bar height, and the matching top padding below
            // pushes its contents under that area, keeping their original room.
            topBar.layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this@QADetailActivity)
        }
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)

        centerText.text = "问答详情"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE

        leftImage.setOnClickListener {
            //返回按钮
            finish()
        }
    }

    private fun startMineAnswerActivity() {
        startActivity(Intent(this, QADetailMineActivity::class.java))
    }

    class AViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class QAPicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var img: ImageView

        init {
            img = itemView.findViewById(R.id.img)
        }
    }


    // Has a fixed count of two rows, and tapping either row opens QADetailMineActivity.
    inner class AAdapter : RecyclerView.Adapter<AViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AViewHolder {
            val view = LayoutInflater.from(this@QADetailActivity).inflate(R.layout.item_qa, parent, false)
            return AViewHolder(view)
        }

        override fun getItemCount() = 2

        override fun onBindViewHolder(holder: AViewHolder, position: Int) {
            holder.itemView.setOnClickListener {
                startMineAnswerActivity()
            }
        }
    }

    inner class QAPicAdapter : RecyclerView.Adapter<QAPicViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QAPicViewHolder {
            val view = LayoutInflater.from(this@QADetailActivity).inflate(R.layout.item_qa_pic, parent, false)
            return QAPicViewHolder(view)
        }

        /**
         * Safe to read dataBean here only because the adapter is created in showData, after the
         * request has succeeded.
         */
        override fun getItemCount() = dataBean.img.size

        override fun onBindViewHolder(holder: QAPicViewHolder, position: Int) {
            val img = dataBean.img

            // Each cell loads the URL string at its own position into the cell's ImageView.
            Glide.with(this@QADetailActivity)
                    .load("${img[position]}")
                    .into(holder.img)

            // The preview receives the whole list and starts at the tapped index, so swiping moves
            // through every picture of the question.
            holder.itemView.setOnClickListener {
                ImagePreview
                        .getInstance()
                        // 上下文
                        .setContext(this@QADetailActivity)
                        // 从第几张图片开始，索引从0开始
                        .setIndex(position)
                        // 是否显示关闭按钮
                        .setShowCloseButton(true)
                        // 设置图片路径
                        .setImageList(img)
                        // 开启预览
                        .start()
                // 设置是否显示下载按钮
                ImagePreview.getInstance().setShowDownButton(false)

            }
        }

    }


}
