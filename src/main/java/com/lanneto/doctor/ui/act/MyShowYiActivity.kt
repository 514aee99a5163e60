/*
 * Shows the user's earnings summary and links out to withdrawal, detail and rules screens. Each
 * time the screen resumes, getShouYi shows a loading indicator and asks RequestManager for a
 * MyShouYiBean. On success, showData fills the four figures and their labels. It also builds a tip
 * whose bracketed rules title opens ShowLawActivity, and it attaches the detail-screen listeners.
 * dealStatus must run after setContentView, because it changes the synthetic top-bar views that
 * the layout creates.
 */
package com.lanneto.doctor.ui.act

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.MyShouYiBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.StatusBarUtils
import kotlinx.android.synthetic.main.activity_my_show_yi.*

class MyShowYiActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_show_yi)
        dealStatus()
        // The withdraw button is wired once here. The other click targets are only wired after
        // data arrives, in showData.
        findViewById<Button>(R.id.okButton).setOnClickListener {
            TiXianActivity.forward(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching in onResume rather than onCreate means the figures reload every time the user
        // comes back from the withdrawal or detail screens.
        getShouYi()
    }

    private fun getShouYi() {
        showLoading()
        // Both callbacks dismiss the loading indicator. On failure the views keep whatever values
        // they held before.
        RequestManager.getShouYi(object : RequestManager.RequestManagerCallback<MyShouYiBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
            }

            override fun requestSuccess(t: MyShouYiBean) {
                super.requestSuccess(t)
                dismissLoading()
                showData(t)
            }

        })
    }

    private fun showData(myShouYiBean: MyShouYiBean) {
        daiTiXian.text = myShouYiBean.data.wait_cash.toString()
        moneyNumber.text = myShouYiBean.data.incode_month_total.toString()
        jingYanNumber.text = myShouYiBean.data.incode_total.toString()
        fansNumber.text = myShouYiBean.data.cash_out.toString()

        moneyNumberText.text = "本月收益"
        jingYanNumberText.text = "累计收益"
        fansNumberText.text = "累计提现"
        // The minimum amount is concatenated straight from the bean, so the span positions below
        // depend on where it ends up in the string.
        val tips = "温馨提示：\n待提现收益满" + myShouYiBean.data.min_withdrawal_amount + "元方可进行提现，详见《提现规则》"
        val spStr = SpannableString(tips)
        spStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                ShowLawActivity.forward(this@MyShowYiActivity, "cashout")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.c_E78626)
            }
        }, tips.indexOf("《"), tips.indexOf("》") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tipsText.text = spStr
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan, and
        // the rules link would do nothing.
        tipsText.movementMethod = LinkMovementMethod.getInstance()

        // Every successful load sets these listeners again, replacing the earlier ones rather than
        // stacking.
        jingYanNumberText.setOnClickListener { showShouYiDetail() }
        jingYanNumber.setOnClickListener { showShouYiDetail() }
        fansNumber.setOnClickListener { showTiXianDetail() }
        fansNumberText.setOnClickListener { showTiXianDetail() }

    }

    private fun showTiXianDetail() {
        startActivity(Intent(this, TiXianDetailActivity::class.java))
    }

    private fun showShouYiDetail() {
        startActivity(Intent(this, ShouYiDetailActivity::class.java))
    }

    private fun dealStatus() {
        val layoutParams = topBar.layoutParams
        // The bar grows by the status-bar height, and the same amount is added as top padding.
        // This keeps its visible content at its original height below the status bar.
        layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this)
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
        centerText.text = "我的收益"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        leftImage.setOnClickListener {
            finish()
        }
    }
}
