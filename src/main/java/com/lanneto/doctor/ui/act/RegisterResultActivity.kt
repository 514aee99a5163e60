/*
 * Shows one of six result screens for registration, doctor-qualification review, phone binding or
 * an add action, chosen by the integer extra "registerResultStatus" and filled from the optional
 * title, content, reason and tell extras. onCreate first adjusts the top bar for the status bar,
 * then reads the status into a field that onResume and onBackPressed check later. Each branch sets
 * texts, images and visibility on the same views and gives the bottom button its own destination.
 * Leaving by the back key or the top-bar back icon can clear the stored token and autoLogin flag
 * and open the login screen with the saved mobile number.
 */
package com.lanneto.doctor.ui.act

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.VoiceListBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.replacePhoneCenterFourInvisible
import kotlinx.android.synthetic.main.activity_register_result.*
import org.json.JSONObject

class RegisterResultActivity : AppCompatActivity() {
    /**
     * Intent extra keys read by this screen; notStartLogin affects only the top-bar back icon, not
     * the back key.
     */
    companion object {
        const val titleKey = "title"
        const val contentKey = "content"
        const val reasonKey = "reason"
        const val tellKey = "tell"
        const val notStartLogin = "notStartLogin"
    }

    /**
     * Kept as a field because onResume and onBackPressed branch on it; it defaults to 1, as the
     * extra does.
     */
    private var status = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_result)
        // dealStatus runs before status is read; its listener reads only the notStartLogin extra,
        // and only when it is tapped.
        dealStatus()
        status = intent.getIntExtra("registerResultStatus", 1)
        copyQQ.setOnClickListener {
            copyQQText()
        }
        // A status outside 1 to 6 matches no branch, so the layout stays as inflated and only the
        // copy listener is set.
        when (status) {
            // Registration succeeded: the title and headline fall back to fixed text when their
            // extras are empty, and the button opens qualification submission.
            1 -> {
                centerText.text = if (TextUtils.isEmpty(intent.getStringExtra(titleKey))) "注册成功" else intent.getStringExtra(titleKey)
                topImageView.setImageResource(R.mipmap.pic_brid)
                topTextView.setText(if (TextUtils.isEmpty(intent.getStringExtra(contentKey))) "恭喜您，注册成功！" else intent.getStringExtra(contentKey))
                secondTextView.text = "完成资质认证后可享受以下权益:"
                tuwenLL.visibility = View.VISIBLE
                yuyinLL.visibility = View.VISIBLE
                tellLL.visibility = View.VISIBLE
                copyQQ.visibility = View.GONE
                loginButton.setOnClickListener {
                    startActivity(Intent(this@RegisterResultActivity, ZiZhiRenZhengActivity::class.java))
                    finish()
                }
            }
            // Review failed: the button resubmits qualifications, and a non-empty reason is shown
            // with the phone number highlighted and dialable on tap.
            2 -> {
                centerText.text = if (TextUtils.isEmpty(intent.getStringExtra(titleKey))) "审核失败" else intent.getStringExtra(titleKey)
                topImageView.setImageResource(R.mipmap.shenhe_failure)
                topTextView.setText(if (TextUtils.isEmpty(intent.getStringExtra(contentKey))) "非常抱歉" else intent.getStringExtra(contentKey))
                val reason = intent.getStringExtra(reasonKey)
                // With no reason, a fixed message with the fallback number is shown instead, and
                // no dial listener is set.
                if (reason == null || "" == reason) {
                    secondTextView.text = "\t\t\t\t您的医生资质未通过审核！" + "\n" + "请联系客服人员QQ：100000001"
                } else {
                    val phoneNumber = intent.getStringExtra(tellKey)
                    val spannableString = SpannableStringBuilder(reason)
                    val withSpan = ForegroundColorSpan(resources.getColor(R.color.c_66B243))
                    // The color runs from the first occurrence of the phone number to the end of
                    // reason; for example, reason "call 010-5" with tell "010-5" colors indices 5
                    // to 10.
                    spannableString.setSpan(
                        withSpan,
                        reason.indexOf(phoneNumber!!, 0),
                        reason.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    secondTextView.text = spannableString
                    secondTextView.setOnClickListener {
                        // Hyphens are removed before dialing, so "010-5" is dialed as "0105".
                        PhoneUtils.dial(phoneNumber.replace("-", ""))
                    }
                }
                tuwenLL.visibility = View.GONE
                yuyinLL.visibility = View.GONE
                tellLL.visibility = View.GONE
                copyQQ.visibility = View.VISIBLE
                loginButton.text = "重新提交"
                loginButton.setOnClickListener {
                    startActivity(Intent(this@RegisterResultActivity, ZiZhiRenZhengActivity::class.java))
                    finish()
                }
            }
            // Review passed: the button reports entry through saveEnter before the main screen
            // opens.
            3 -> {
                centerText.text = "审核成功"
                topImageView.setImageResource(R.mipmap.shenhe_success)
                topTextView.text = "恭喜您"
                secondTextView.text = "您的医生资质已通过审核！"
                tuwenLL.visibility = View.GONE
                yuyinLL.visibility = View.GONE
                tellLL.visibility = View.GONE
                copyQQ.visibility = View.GONE
                loginButton.text = "立即进入"
                loginButton.setOnClickListener {
                    saveEnter()
                }
            }
            // Under review: the button is hidden, so the user can leave only by back navigation.
            4 -> {
                centerText.text = "审核中"
                topImageView.setImageResource(R.mipmap.pic_shenhe)
                topTextView.text = "审核中"
                secondTextView.text = "您的资质信息已提交审核，请耐心等待"
                tuwenLL.visibility = View.GONE
                yuyinLL.visibility = View.GONE
                tellLL.visibility = View.GONE
                copyQQ.visibility = View.GONE
                loginButton.visibility = View.GONE
            }
            // Phone binding: the image is enlarged to 180 by 125 dp, and the masked number is
            // refreshed again in onResume.
            5 -> {
                centerText.text = "绑定手机号"
                val layoutParams = topImageView.layoutParams
                layoutParams.width = ConvertUtils.dp2px(180f)
                layoutParams.height = ConvertUtils.dp2px(125f)
                topImageView.layoutParams = layoutParams
                topImageView.setImageResource(R.mipmap.pic_phone)

                topTextView.text = "您绑定的手机号：" + replacePhoneCenterFourInvisible()
                secondTextView.visibility = View.GONE
                copyQQ.visibility = View.GONE
                tuwenLL.visibility = View.GONE
                yuyinLL.visibility = View.GONE
                tellLL.visibility = View.GONE
                loginButton.text = "变更手机号"
                loginButton.setOnClickListener {
                    VerityPhoneActivity.forward(this)
                }
            }
            // Added successfully: only the title, image and button stay visible, and the button
            // forwards to TiXianActivity.
            6 -> {
                centerText.text = "添加成功"
                topImageView.setImageResource(R.mipmap.pic_brid)
                topTextView.visibility = View.GONE
                secondTextView.visibility = View.GONE
                tuwenLL.visibility = View.GONE
                yuyinLL.visibility = View.GONE
                tellLL.visibility = View.GONE
                copyQQ.visibility = View.GONE
                loginButton.text = "完成"
                loginButton.setOnClickListener {
                    TiXianActivity.forward(this)
                }
            }
        }
    }

    /**
     * Copies the tell extra, or the fixed fallback number when it is empty, then shows a success
     * toast. An exception while setting the clip retries with the fallback number. The failure
     * toast appears only if getting the service or that retry throws.
     */
    private fun copyQQText() {
        try {
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            try {
                val phoneNumber: String? = intent.getStringExtra(tellKey)
                cmb.setPrimaryClip(ClipData.newPlainText("Label", if (TextUtils.isEmpty(phoneNumber)) "100000001" else phoneNumber))
            } catch (e: Exception) {
                cmb.setPrimaryClip(ClipData.newPlainText("Label", "100000001"))
            }
            BuguToastUtils.showShort("复制成功")
        } catch (e: Exception) {
            BuguToastUtils.showShort("复制失败")
        }
    }

    /**
     * Sends an empty JSON object. Success and failure both open MainActivity and finish, so
     * navigation does not depend on the outcome.
     */
    private fun saveEnter() {
        val param = JSONObject().toString()
        RequestManager.saveEnter(param, object : RequestManager.RequestManagerCallback<VoiceListBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                startActivity(Intent(this@RegisterResultActivity, MainActivity::class.java))
                finish()
            }

            override fun requestSuccess(t: VoiceListBean) {
                super.requestSuccess(t)
                startActivity(Intent(this@RegisterResultActivity, MainActivity::class.java))
                finish()
            }
        })
    }

    /**
     * For status 5 the masked number is re-read on every resume, so the text shows the value
     * current whenever the screen returns to the front; on first launch it repeats what onCreate
     * set.
     */
    override fun onResume() {
        super.onResume()
        if (status == 5) {
            topTextView.text = "您绑定的手机号：" + replacePhoneCenterFourInvisible()
        }
    }

    /**
     * Adds the status-bar height to the top bar and pads its content down by the same amount so
     * the content sits below the status bar; dark status-bar text is then enabled.
     */
    private fun dealStatus() {
        topBar.layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this)
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        leftImage.setOnClickListener {
            // Unless notStartLogin is true, leaving logs the user out: login opens with the saved
            // mobile, the token is emptied and autoLogin is turned off, and then this screen
            // finishes.
            if (!intent.getBooleanExtra(notStartLogin, false)) {
                val mobile = SPUtils.getInstance().getString("mobile")
                LoginActivity.forward(this, mobile)
                SPUtils.getInstance().put("token", "")
                SPUtils.getInstance().put("autoLogin", false)
            }
            finish()
        }
    }

    override fun onBackPressed() {//返回键 跳到登录页
        // Every status except 5 logs out the same way as the top-bar icon, but this path ignores
        // notStartLogin.
        if (5 != status) {
            val mobile = SPUtils.getInstance().getString("mobile")
            LoginActivity.forward(this, mobile)
            SPUtils.getInstance().put("token", "")
            SPUtils.getInstance().put("autoLogin", false)
        }
        super.onBackPressed()
    }
}
