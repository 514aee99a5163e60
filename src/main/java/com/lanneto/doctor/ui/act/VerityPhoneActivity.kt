/*
 * Shows the masked bound phone number and lets the user request an SMS code for it, then submits
 * that code to verify the old number before moving on to choose a new one. A tap on getSms calls
 * getSmsLoginAfter; a successful reply starts the handler countdown, which keeps the button
 * disabled until it runs out. A tap on the next button calls checkOldMobile, which sends the typed
 * code and opens ForgetPasswordActivity in change-phone mode with the returned next_sign.
 * countDown is shared between the handler's ticks and its reset, and onDestroy removes any pending
 * tick.
 */
package com.lanneto.doctor.ui.act

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.CheckOldMobileBean
import com.lanneto.doctor.bean.SmsBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.replacePhoneCenterFourInvisible
import kotlinx.android.synthetic.main.activity_verity_phone.*
import org.json.JSONObject

class VerityPhoneActivity : BaseActivity() {
    /**
     * Seconds left before a new code may be requested; the handler lowers it on each tick and puts
     * it back to 60 when it reaches 0.
     */
    private var countDown: Int = 60
    /**
     * Each message either shows the remaining seconds and schedules the next tick one second
     * later, or ends the countdown. Starting from 60, the button shows 60 down to 1 over sixty
     * ticks, and the sixty-first message (countDown 0) re-enables it.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Once it reaches zero, the counter is reset so the next successful request counts
            // down from 60 again.
            if (countDown <= 0) {
                countDown = 60
                getSms.text = "获取验证码"
                getSms.setTextColor(resources.getColor(R.color.c_66B243))
                getSms.isEnabled = true
            } else {
                getSms.isEnabled = false
                getSms.text = countDown.toString() + " s 后重新获取"
                getSms.setTextColor(resources.getColor(R.color.c_93A1AD))
                // The value is decremented after it is shown, so the label reads "60 s" first and
                // "1 s" last.
                countDown--
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    companion object {
        fun forward(context: Context) {
            context.startActivity(Intent(context, VerityPhoneActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verity_phone)
        //处理标题
        dealStatus()
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        centerText.text = "修改绑定手机"
        leftImage.setOnClickListener {
            finish()
        }
        passwordEditText.visibility = View.GONE
        okButton2.visibility = View.VISIBLE
        okButton.visibility = View.GONE
        //下一步按钮
        okButton2.text = "下一步"
        // The field is read-only here and is used only to display the bound number, which
        // replacePhoneCenterFourInvisible() returns.
        phoneNumberEditText.isEnabled = false
        phoneNumberEditText.setText("绑定手机：" + replacePhoneCenterFourInvisible())
        getSms.setOnClickListener {
            getSmsLoginAfter()
        }
        okButton2.setOnClickListener {
            checkOldMobile()
        }
        val spannableString = SpannableStringBuilder("手机号遗失？请联系客服处理")
        // The hint is 13 characters long, so the range 6 to 13 (end exclusive) colours its last
        // seven characters.
        spannableString?.setSpan(ForegroundColorSpan(resources.getColor(R.color.c_199AE4)), 6, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tipsText?.setText(spannableString)
        // Dashes are removed from the stored "mobile400" value before it is passed to the dialer.
        tipsText.setOnClickListener { PhoneUtils.dial(SPUtils.getInstance().getString("mobile400").toString().replace("-", "")) }
    }

    /**
     * Sends only the typed code; an empty field stops here with a toast and no request. This
     * screen stays on the back stack after the next screen opens.
     */
    private fun checkOldMobile() {
        if (TextUtils.isEmpty(smsEditText.text.toString())) {
            BuguToastUtils.showShort("请输入验证码")
            return
        }
        showLoading()
        val jsonObject = JSONObject()
        jsonObject.put("sms_code", smsEditText.text.toString())
        RequestManager.checkOldMobile(jsonObject.toString(), object : RequestManager.RequestManagerCallback<CheckOldMobileBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                BuguToastUtils.showShort(errorMsg)
            }

            override fun requestSuccess(t: CheckOldMobileBean) {
                super.requestSuccess(t)
                dismissLoading()
                // next_sign from the check is passed on so the following screen can continue the
                // phone change.
                val intent = Intent(this@VerityPhoneActivity, ForgetPasswordActivity::class.java)
                intent.putExtra(ForgetPasswordActivity.FORGET_PASSWORD_TYPE, ForgetPasswordActivity.FORGET_PASSWORD_CHANGE_PHONE)
                intent.putExtra(ForgetPasswordActivity.NEXT_SIGN_KEY, t.data.next_sign.toString())
                startActivity(intent)
            }
        })
    }

    /**
     * Requests a code for the "edit_old_mobile" scene, using the token stored in SPUtils. The
     * countdown starts only after the server answers with code 200.
     */
    private fun getSmsLoginAfter() {
        showLoading()
        val jsonObject = JSONObject()
        jsonObject.put("scene", "edit_old_mobile")
        jsonObject.put("token", SPUtils.getInstance().getString("token"))
        RequestManager.getSmsForLoginAfter(jsonObject.toString(), object : RequestManager.RequestManagerCallback<SmsBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                LogUtils.e(errorMsg)
                BuguToastUtils.showShort("获取失败$errorMsg")
            }

            override fun requestSuccess(t: SmsBean) {
                super.requestSuccess(t)
                dismissLoading()
                if (t.code == 200) {
                    handler.sendEmptyMessage(1)
                } else {
                    // A reply that is not 200 is routed through requestFailure, so it gets the
                    // same log line and the "获取失败" toast as a network failure.
                    requestFailure(t.msg)
                }
            }
        })
    }

    /**
     * The top bar is made taller by the status bar height and padded down by the same amount, so
     * its contents sit below the status bar.
     */
    private fun dealStatus() {
        val params = topBar.layoutParams
        params.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this);
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending tick, so no delayed message updates getSms after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
