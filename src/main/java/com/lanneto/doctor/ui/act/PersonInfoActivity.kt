/*
 * Shows a doctor's profile as a fixed ten-row list read from the shared baseInfoBean, and lets the
 * two long-text rows be edited in WriteAnswerActivity. Tapping row 8 or 9 records in type which
 * text is being edited, then launches the editor for a result. onActivityResult stores the
 * returned text and calls uploadJianJieOrShanChang, which sends only that one field. On a 200
 * reply the callback writes the new text back into baseInfoBean and redraws the list, so the
 * screen shows the saved value without fetching it again. type is the shared state tying these
 * steps together and must be set before the editor is launched.
 */
package com.lanneto.doctor.ui.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.UpdateJianJieOrShanChangBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.baseInfoBean
import com.lanneto.doctor.view.PersonInfoDividerItemDecoration
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_person_info.*

import org.json.JSONObject

class PersonInfoActivity : BaseActivity() {
    /**
     * SHANCHANG and JIANJIE are the two values type can hold; type picks which text field the next
     * editor result and upload apply to.
     */
    private val SHANCHANG = 0
    private val JIANJIE = 1
    private var type = SHANCHANG

    /**
     * Last text returned by the editor for each field; kept so the success callback can copy into
     * baseInfoBean the same string that was sent.
     */
    private var shanChangText = ""
    private var jianJieText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_info)
        dealStatus()
        personInfoRecyclerView.addItemDecoration(PersonInfoDividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        personInfoRecyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter reads baseInfoBean directly at bind time, so the list shows whatever that
        // shared object holds when rows are bound or notifyDataSetChanged runs.
        personInfoRecyclerView.adapter = PersonInfoAdapter()
    }

    private fun dealStatus() {
        // Grows the top bar by the status bar height and pads its top by the same amount, so its
        // original content sits just below the status bar; e.g. a 120px bar with a 60px status bar
        // becomes 180px with 60px top padding. This edits layoutParams in place, so it must run
        // once, before the first layout.
        topBar.layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this)
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        leftImage.visibility = View.VISIBLE
        leftImage.setOnClickListener { finish() }
        centerText.visibility = View.VISIBLE
        centerText.text = "个人资料"
        StatusBarUtils.setTextDark(this, true)
    }

    /**
     * *****************************************   RecyclerView   ***************************************
     */
    inner class PersonInfoAdapter : RecyclerView.Adapter<PersonInfoViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonInfoViewHolder {
            // Every row inflates the same layout; onBindViewHolder picks which of its three
            // sections to show by position.
            return PersonInfoViewHolder(LayoutInflater.from(this@PersonInfoActivity).inflate(R.layout.item_person_info, parent, false))
        }

        override fun onBindViewHolder(holder: PersonInfoViewHolder, position: Int) {
            // Rows 0 and 6 are separators, 1..5 and 7 are single-line fields, 8 and 9 are editable texts
            when (position) {
                // Every branch sets all three section visibilities because holders are recycled
                // across positions and would otherwise keep the previous row's layout.
                0, 6 -> {
                    holder.lineView.visibility = View.VISIBLE
                    holder.baseInfo.visibility = View.GONE
                    holder.otherInfo.visibility = View.GONE
                }
                in 1..5, 7 -> {
                    holder.lineView.visibility = View.GONE
                    holder.baseInfo.visibility = View.VISIBLE
                    holder.otherInfo.visibility = View.GONE
                    holder.name.visibility = View.VISIBLE
                    holder.doctorImage.visibility = View.GONE
                    // Reset on each bind because row 5 changes this color, and a recycled holder
                    // would otherwise carry that color to another row.
                    holder.name.setTextColor(resources.getColor(R.color.c_51565A))

                    when (position) {
                        1 -> {
                            holder.nameText.text = "真实姓名"
                            // Calling toString on a null chain yields the text "null", so if
                            // baseInfoBean or its data is missing, the row shows null rather than
                            // an empty value.
                            holder.name.text = baseInfoBean?.data?.name.toString()
                        }
                        2 -> {
                            holder.nameText.text = "出诊医院"
                            holder.name.text = baseInfoBean?.data?.yiyuan.toString()
                        }
                        3 -> {
                            holder.nameText.text = "出诊科室"
                            holder.name.text = baseInfoBean?.data?.yiyuan_keshi.toString()
                        }
                        4 -> {
                            holder.nameText.text = "医学职称"
                            holder.name.text = baseInfoBean?.data?.zhicheng.toString()
                        }
                        5 -> {
                            holder.nameText.text = "医生资质"
                            // Only status 2 counts as certified; any other value, including null
                            // when the bean is missing, falls to the uncertified branch.
                            val isCertified = baseInfoBean?.data?.status == 2
                            if (isCertified) {
                                holder.name.text = "已认证"
                                holder.name.setTextColor(resources.getColor(R.color.c_199AE4))
                            } else {
                                holder.name.text = "未认证"
                                holder.name.setTextColor(resources.getColor(R.color.c_2C3033))
                            }
                        }
                    }
                    // Row 7 has no case in the inner when, so it is handled here: the text view is
                    // hidden and the avatar image is loaded instead, with the placeholder shown
                    // while loading.
                    if (position == 7) {
                        holder.nameText.text = "医生头像"
                        holder.name.visibility = View.GONE
                        holder.doctorImage.visibility = View.VISIBLE
                        Glide.with(this@PersonInfoActivity).load(baseInfoBean?.data?.headimg.toString()).placeholder(R.mipmap.ic_doctor).into(holder.doctorImage)
                    }
                }
                else -> {
                    holder.lineView.visibility = View.GONE
                    holder.baseInfo.visibility = View.GONE
                    holder.otherInfo.visibility = View.VISIBLE
                    when (position) {
                        8 -> {
                            holder.jianjieText.text = "擅长描述"
                            holder.jianjieContent.text = baseInfoBean?.data?.shanchang.toString()
                            holder.itemView.setOnClickListener {
                                // type must be set before the editor starts, because
                                // onActivityResult and the upload callback read it to decide which
                                // field the returned text belongs to.
                                type = SHANCHANG
                                val intent = Intent(this@PersonInfoActivity, WriteAnswerActivity::class.java)
                                // The editor gets type 2 and the current text; onActivityResult
                                // later reads the edited text back from the same content key.
                                // Request code 1 is used.
                                intent.putExtra("type", 2)
                                intent.putExtra("content", baseInfoBean?.data?.shanchang.toString())
                                startActivityForResult(intent, 1)
                            }
                        }
                        9 -> {
                            holder.jianjieText.text = "个人简介"
                            holder.jianjieContent.text = baseInfoBean?.data?.desc.toString()
                            holder.itemView.setOnClickListener {
                                type = JIANJIE
                                val intent = Intent(this@PersonInfoActivity, WriteAnswerActivity::class.java)
                                intent.putExtra("type", 2)
                                intent.putExtra("content", baseInfoBean?.data?.desc.toString())
                                startActivityForResult(intent, 1)
                            }
                        }
                    }
                }
            }

        }


        override fun getItemCount(): Int {
            // Fixed at ten to match positions 0 to 9 in onBindViewHolder; any higher position
            // would fall into the else branch with no inner case and show stale text.
            return 10
        }
    }

    class PersonInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var lineView: View
        lateinit var baseInfo: RelativeLayout
        lateinit var otherInfo: ConstraintLayout
        lateinit var doctorImage: CircleImageView
        lateinit var nameText: TextView
        lateinit var name: TextView

        lateinit var jianjieText: TextView
        lateinit var jianjieContent: TextView

        /**
         * Views are looked up once per holder, not on every bind.
         */
        init {
            lineView = itemView.findViewById(R.id.lineView)
            baseInfo = itemView.findViewById(R.id.baseInfo)
            otherInfo = itemView.findViewById(R.id.otherInfo)
            doctorImage = itemView.findViewById(R.id.doctorImage)
            name = itemView.findViewById(R.id.name)
            nameText = itemView.findViewById(R.id.nameText)
            jianjieText = itemView.findViewById(R.id.jianjieText)
            jianjieContent = itemView.findViewById(R.id.jianjieContent)
        }
    }


    /**
     * *****************************************   ActivityResult   ***************************************
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked, so any OK result is applied to the field named by type. A
        // cancelled editor changes nothing and sends no request.
        if (resultCode == Activity.RESULT_OK) {
            val s = data?.getStringExtra("content")
            if (type == SHANCHANG) {
                // The !! throws if an OK result arrives without a content extra.
                shanChangText = s!!
            } else {
                jianJieText = s!!
            }
            uploadJianJieOrShanChang()
        }
    }

    /**
     * *****************************************   Internet   ***************************************
     */
    fun uploadJianJieOrShanChang() {
        // Only the field being edited goes in the body, e.g. {"shanchang":"..."} when type is
        // SHANCHANG, so the other text is not sent.
        val jsonObject = JSONObject()
        if (type == SHANCHANG) {
            jsonObject.put("shanchang", shanChangText)
        } else {
            jsonObject.put("desc", jianJieText)
        }
        RequestManager.updateJianJieOrShanChang(jsonObject.toString(), object : RequestManager.RequestManagerCallback<UpdateJianJieOrShanChangBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg.toString())
            }

            override fun requestSuccess(t: UpdateJianJieOrShanChangBean) {
                super.requestSuccess(t)
                // Only code 200 counts as success; any other code is passed to requestFailure, so
                // both paths show the message as a toast.
                if (t.code == 200) {
                    BuguToastUtils.showShort(t.data.message.toString())
                    // type is read again when the reply arrives, so the text is written to
                    // whichever field type names at that moment.
                    if (type == SHANCHANG) {
                        baseInfoBean?.data?.shanchang = shanChangText
                    } else if (type == JIANJIE) {
                        baseInfoBean?.data?.desc = jianJieText
                    }
                    // Redraws all rows so that rows 8 and 9 read the updated baseInfoBean.
                    personInfoRecyclerView.adapter?.notifyDataSetChanged()
                } else {
                    this.requestFailure(t.data.message.toString())
                }
            }
        })
    }
}
