/*
 * Shows a profile screen and sends taps on it to other screens. getBaseInfo sends the stored token
 * to RequestManager. On success it caches the response as JSON in SPUtils and draws it; on failure
 * it replays that cached JSON, or shows a toast when there is none. showBaseInfo keeps the data in
 * baseInfoData, which onClick later reads to fill the counts passed to MineTuWenAnQA. refreshData
 * lets the host run the same load again.
 */
package com.lanneto.doctor.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseFragment
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.BaseInfoBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.ui.act.ForgetPasswordActivity
import com.lanneto.doctor.ui.act.MineTuWenAnQA
import com.lanneto.doctor.ui.act.PersonInfoActivity
import com.lanneto.doctor.ui.act.RegisterResultActivity
import com.lanneto.doctor.ui.act.SettingActivity
import com.lanneto.doctor.utils.replacePhoneCenterFourInvisible
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.setBaseInfoBean
import com.bumptech.glide.Glide

class MineFragment : BaseFragment(), View.OnClickListener {
    /**
     * Set only by showBaseInfo when a response carries data, and null until then; onClick reads it
     * for the MineTuWenAnQA extras.
     */
    private var baseInfoData: BaseInfoBean.DataBean? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    /**
     * One listener, this fragment, serves all five tappable views, and onClick tells them apart by
     * view id; the first load starts right after binding.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.mineBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.freeZiXunText).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.bindPhoneGroup).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.updatePassword).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.setting).setOnClickListener(this)
        getBaseInfo()
    }

    fun refreshData(){
        getBaseInfo()
    }

    /**
     * initGson runs before the request because both callbacks below use gson, one to read and one
     * to write the cached JSON.
     */
    fun getBaseInfo() {
        initGson()
        // The value saved under "token" in SPUtils is sent as it is, and nothing here checks it
        // first.
        val token = SPUtils.getInstance().getString("token")
        RequestManager.getBaseInfo(
            token,
            object : RequestManager.RequestManagerCallback<BaseInfoBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    // fall back to the cached base info when the request fails
                    val baseInfoJson = SPUtils.getInstance().getString("baseInfoJson", "")
                    // When no copy was ever cached, the only feedback is a toast with the server
                    // message plus a fixed suffix.
                    if (TextUtils.isEmpty(baseInfoJson)) {
                        BuguToastUtils.showShort(errorMsg+" 数据获取失败")
                    } else {
                        // The cached copy goes through the same setBaseInfoBean and showBaseInfo
                        // steps as a fresh response, so the screen is filled the same way without
                        // the network.
                        val baseInfoBean =gson.fromJson(baseInfoJson, BaseInfoBean::class.java)
                        setBaseInfoBean(baseInfoBean)
                        LogUtils.e("show cache data:$baseInfoBean")
                        showBaseInfo(baseInfoBean)
                    }
                }

                override fun requestSuccess(t: BaseInfoBean) {
                    super.requestSuccess(t)
                    // Writing the cache before drawing means a later failed request can still show
                    // this response.
                    SPUtils.getInstance().put("baseInfoJson", gson.toJson(t))
                    setBaseInfoBean(t)
                    LogUtils.e("requestSuccess:$t")
                    showBaseInfo(t)
                }
            })
    }

    /**
     * Each branch opens one screen. If v is null, no branch matches and nothing happens.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.mineBack -> {
                startActivity(Intent(mBaseContext,PersonInfoActivity::class.java))
            }
            R.id.mineBack -> {
                startActivity(Intent(mBaseContext,PersonInfoActivity::class.java))
            }
            R.id.updatePassword -> {
                val intent = Intent(mBaseContext, ForgetPasswordActivity::class.java)
                intent.putExtra("forgetPasswordType",2)
                startActivity(intent)
            }
            R.id.bindPhoneGroup->{
                val intent = Intent(mBaseContext, RegisterResultActivity::class.java)
                intent.putExtra("registerResultStatus", 5)
                intent.putExtra("notStartLogin",true)
                startActivity(intent)
            }
            // The counts come from the last data shown. Before any load, Kotlin's toString on a
            // null receiver turns each count into the text "null"; a month value of 3 is sent as
            // "3".
            R.id.freeZiXunText->{
                val intent = Intent(mBaseContext, MineTuWenAnQA::class.java)
                intent.putExtra(MineTuWenAnQA.month, baseInfoData?.ask_info?.month.toString())
                intent.putExtra(MineTuWenAnQA.week, baseInfoData?.ask_info?.week.toString())
                intent.putExtra(MineTuWenAnQA.total, baseInfoData?.ask_info?.all.toString())
                startActivity(intent)
            }
            R.id.setting->{
                startActivity(Intent(mBaseContext,SettingActivity::class.java))
            }
        }
    }

    private fun getBaseInfoFailure(){
        BuguToastUtils.showShort("获取数据失败")
    }


    /**
     * A response without data leads to a toast and leaves baseInfoData at its earlier value.
     */
    fun showBaseInfo(baseInfo: BaseInfoBean) {
        if (baseInfo.data == null){
            getBaseInfoFailure()
            return
        }
        // requireView throws IllegalStateException if the view is gone when a callback arrives.
        // The catch logs that or any other error, so the screen can be left partly filled.
        try {
            baseInfoData = baseInfo.data
            Glide.with(this).load(baseInfo.data.headimg.toString())
                .into(requireView().findViewById<ImageView>(R.id.ic_doctor))

            requireView().findViewById<TextView>(R.id.doctorNameText).text = baseInfo.data.name.toString()
            requireView().findViewById<TextView>(R.id.zhiChengText).text = baseInfo.data.zhicheng.toString()
            // Hospital and department are joined by a middle dot: "A" and "B" become "A·B".
            requireView().findViewById<TextView>(R.id.hospitalText).text = baseInfo.data.yiyuan + "·" + baseInfo.data.yiyuan_keshi

            // The phone text comes from replacePhoneCenterFourInvisible called with no arguments,
            // not from baseInfo.
            requireView().findViewById<TextView>(R.id.phoneText).text = replacePhoneCenterFourInvisible()
        } catch (e: Exception) {
            LogUtils.e("exception:$e")
        }
    }
}
