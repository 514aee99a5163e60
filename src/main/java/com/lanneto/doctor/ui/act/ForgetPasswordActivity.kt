/*
 * Runs three phone-verified account flows on one layout: resetting a forgotten password, changing
 * the password after login, and rebinding the phone number. onCreate reads the mode from the
 * FORGET_PASSWORD_TYPE extra, shows the matching fields, and binds the submit button to
 * forgetPassword, updatePassword or changePhone. The SMS button calls getSms, which reads the same
 * extra again to pick its request, and an accepted code request starts the handler's 60-second
 * countdown on that button. Each submit builds a JSON string from the fields and hands it, with a
 * callback, to RequestManager. A reply whose code is not 200 goes into that callback's own
 * requestFailure.
 */
package com.lanneto.doctor.ui.act

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.ChangePhoneBean
import com.lanneto.doctor.bean.ForgetPasswordBean
import com.lanneto.doctor.bean.SmsBean
import com.lanneto.doctor.bean.UpdatePasswordBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.baseInfoBean
import com.lanneto.doctor.utils.phoneNumberCheck
import com.lanneto.doctor.utils.replacePhoneCenterFourInvisible
import kotlinx.android.synthetic.main.activity_setting_password.*
import org.json.JSONObject

class ForgetPasswordActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra key whose Int value picks the mode. A value other than the three below
         * matches no branch of the when in onCreate, so no submit listener is bound.
         */
        const val FORGET_PASSWORD_TYPE = "forgetPasswordType"
        const val FORGET_PASSWORD = 1
        const val FORGET_PASSWORD_UPDATE = 2 //登录后修改密码
        const val FORGET_PASSWORD_CHANGE_PHONE = 3 //登录后修改手机号

        /**
         * Intent extra read by changePhone and sent as next_sign in the change-phone request.
         */
        const val NEXT_SIGN_KEY = "nextSignKey"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_password)

        // With no extra present the mode falls back to FORGET_PASSWORD.
        when (intent.getIntExtra(FORGET_PASSWORD_TYPE, FORGET_PASSWORD)) {
            FORGET_PASSWORD -> {
                leftImage.visibility = View.VISIBLE
                centerText.visibility = View.VISIBLE
                centerText.text = "忘记密码"
                leftImage.setOnClickListener {
                    finish()
                }
                passwordEditText.visibility = View.VISIBLE
                // The phone number comes from the caller's "mobile" extra. The field stays
                // editable here, so the user can change it before requesting a code.
                val mobile = intent.getStringExtra("mobile")
                phoneNumberEditText.setText("$mobile")
                okButton.setOnClickListener {
                    forgetPassword()
                }
            }
            FORGET_PASSWORD_UPDATE -> {
                // The second password field is shown only in this mode; updatePassword compares it
                // with the first before sending anything.
                passwordEditText2.visibility = View.VISIBLE
                leftImage.visibility = View.VISIBLE
                centerText.visibility = View.VISIBLE
                centerText.text = "修改密码"
                leftImage.setOnClickListener {
                    finish()
                }
                passwordEditText.visibility = View.VISIBLE

                okButton.text = "提交"

                okButton.setOnClickListener {
                    updatePassword()
                }
                // The number is shown masked and the field is locked, because getSms in this mode
                // sends the session token instead of the phone number.
                phoneNumberEditText.setText(replacePhoneCenterFourInvisible())
                phoneNumberEditText.isEnabled = false
            }
            FORGET_PASSWORD_CHANGE_PHONE -> {
                leftImage.visibility = View.VISIBLE
                centerText.visibility = View.VISIBLE
                centerText.text = "修改绑定手机"
                leftImage.setOnClickListener {
                    finish()
                }
                // Change-phone mode hides the password field and swaps okButton for okButton2,
                // which is the button bound to changePhone.
                passwordEditText.visibility = View.GONE
                okButton2.visibility = View.VISIBLE
                okButton.visibility = View.GONE

                // The SMS field is the last input in this mode, so the keyboard offers Done on it
                // rather than moving to the hidden password field.
                smsEditText.imeOptions = EditorInfo.IME_ACTION_DONE


                okButton2.setOnClickListener {
                    changePhone()
                }

                val mobile = intent.getStringExtra("mobile")
                phoneNumberEditText.setText(mobile)
            }
        }

        // Runs after setContentView because it reads and resizes topBar from the inflated layout.
        dealStatus()

        getSms.setOnClickListener {
            getSms()
        }
    }

    private fun forgetPassword() {
        if (!phoneNumberCheck(phoneNumberEditText.text.trim().toString())) {
            BuguToastUtils.showShort("请输入正确的手机号")
            return
        }

        // The loading indicator is shown before the request and dismissed in both callback paths,
        // including the non-200 reply routed through requestFailure.
        showLoading()
        val jsonObject = JSONObject()
        jsonObject.let {
            it.put("mobile", phoneNumberEditText.text.toString())
            it.put("code", smsEditText.text.toString())
            it.put("password", passwordEditText.text.toString())

        }

        val params = jsonObject.toString()

        RequestManager.forgetPassword(
            params,
            object : RequestManager.RequestManagerCallback<ForgetPasswordBean> {
                override fun requestSuccess(t: ForgetPasswordBean) {
                    super.requestSuccess(t)
                    dismissLoading()
                    // Only code 200 counts as success. For example, code 400 with msg "x" calls
                    // requestFailure("x"), which dismisses loading and toasts "x", the same path
                    // as a transport error.
                    if (t.code == 200) {
                        BuguToastUtils.showShort("修改成功")
                        finish()
                    } else {
                        requestFailure("${t.msg}")
                    }
                }

                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    dismissLoading()
                    BuguToastUtils.showShort(errorMsg)
                }
            }
        )
    }

    private fun updatePassword() {
        // The checks run in order and the first failing one toasts and returns, so loading is not
        // shown and no request is sent on invalid input.
        if (TextUtils.isEmpty(smsEditText.text.toString())) {
            BuguToastUtils.showShort("请先输入验证码")
            return
        }
        if (TextUtils.isEmpty(passwordEditText.text.toString())) {
            BuguToastUtils.showShort("请先输入新密码")
            return
        }
        if (TextUtils.isEmpty(passwordEditText2.text.toString())) {
            BuguToastUtils.showShort("请输入确认密码")
            return
        }
        // Exact string comparison, so the two fields must match character for character, including
        // any spaces.
        if (passwordEditText.text.toString() != passwordEditText2.text.toString()) {
            BuguToastUtils.showShort("两次密码不一致，请重新输入")
            return
        }
        showLoading()
        val jsonObject = JSONObject()
        jsonObject.let {
            // The token saved in SPUtils' default store identifies the logged-in user for this
            // request.
            it.put("token", SPUtils.getInstance().getString("token"))
            it.put("sms_code", smsEditText.text.toString())
            it.put("password", passwordEditText.text.toString())
            it.put("confirm_password", passwordEditText.text.toString())

        }

        val params = jsonObject.toString()

        RequestManager.editPassword(
            params,
            object : RequestManager.RequestManagerCallback<UpdatePasswordBean> {
                override fun requestSuccess(t: UpdatePasswordBean) {
                    super.requestSuccess(t)
                    dismissLoading()
                    // On success the server's own msg is shown as the toast, not a fixed text.
                    if (t.code == 200) {
                        BuguToastUtils.showShort("${t.msg}")
                        finish()
                    } else {
                        requestFailure("${t.msg}")
                    }
                }

                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    BuguToastUtils.showShort(errorMsg)
                    dismissLoading()
                }
            }
        )
    }

    private fun changePhone() {
        // The phone format check runs before the empty-field check, so a bad number is reported
        // first.
        if (!phoneNumberCheck(phoneNumberEditText.text.trim().toString())) {
            BuguToastUtils.showShort("请输入正确的手机号")
            return
        }
        if (TextUtils.isEmpty(phoneNumberEditText.text.toString()) ||
            TextUtils.isEmpty(smsEditText.text.toString())
        ) {
            BuguToastUtils.showShort("请输入内容")
            return
        }
        val jsonObject = JSONObject()
        jsonObject.let {
            it.put("mobile", phoneNumberEditText.text.toString())
            it.put("sms_code", smsEditText.text.toString())
            it.put("token", SPUtils.getInstance().getString("token"))
            it.put("next_sign", intent.getStringExtra(NEXT_SIGN_KEY))
        }

        val params = jsonObject.toString()

        RequestManager.changePhone(
            params,
            object : RequestManager.RequestManagerCallback<ChangePhoneBean> {
                override fun requestSuccess(t: ChangePhoneBean) {
                    super.requestSuccess(t)
                    if (t.code == 200) {
                        BuguToastUtils.showShort("修改手机号成功")
                        // The new number is stored under "mobile" so later reads of that
                        // preference see it. MainActivity is then started, and this screen is not
                        // finished here.
                        SPUtils.getInstance()
                            .put("mobile", phoneNumberEditText.text.toString())
                        startActivity(Intent(this@ForgetPasswordActivity, MainActivity::class.java))
                    } else {
                        requestFailure("${t.msg}")
                    }
                }

                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    BuguToastUtils.showShort(errorMsg)
                }
            }
        )

    }

    /**
     * Seconds left on the resend countdown. It is read and changed only inside the handler and is
     * reset to 60 when the countdown ends.
     */
    private var countDown: Int = 60
    /**
     * Each message either ends the countdown or shows the remaining seconds and posts the next
     * message one second later. From 60 it shows "60 s" down to "1 s" and then re-enables the
     * button, so 61 messages in all.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // Reaching zero resets the text, colour and count, and returns without posting again,
            // which stops the loop.
            if (countDown <= 0) {
                countDown = 60
                getSms.text = "获取验证码"
                getSms.setTextColor(resources.getColor(R.color.c_66B243))
                getSms.isEnabled = true
                return
            } else {
                // Keeping the button disabled stops a second tap from starting a second message
                // chain while one is running.
                getSms.isEnabled = false
            }

            getSms.text = "$countDown s 后重新获取"
            getSms.setTextColor(resources.getColor(R.color.c_93A1AD))

            // The count is lowered after it is shown, so the first text after a successful request
            // reads 60.
            countDown--

            sendEmptyMessageDelayed(1, 1000)
        }
    }

    /**
     * 获取验证码
     */
    private fun getSms() {

        // Password-change mode uses the token-based request instead of the phone-number one below.
        if (intent.getIntExtra(
                FORGET_PASSWORD_TYPE,
                FORGET_PASSWORD
            ) == FORGET_PASSWORD_UPDATE
        ) {
            getSmsLoginAfter()
            return
        }

        if (!phoneNumberCheck(phoneNumberEditText.text.trim().toString())) {
            BuguToastUtils.showShort("请输入正确的手机号")
            return
        }
        showLoading()
        val jsonObject = JSONObject()
        // The trimmed number is sent, the same text that phoneNumberCheck just accepted.
        jsonObject.put("mobile", phoneNumberEditText.text.trim().toString())
        when (intent.getIntExtra(
            FORGET_PASSWORD_TYPE,
            FORGET_PASSWORD
        )) {
            FORGET_PASSWORD -> {
                jsonObject.put("type", "reset_password")

            }
            FORGET_PASSWORD_UPDATE -> {
                jsonObject.put("type", "reset_password")
                jsonObject.put("mobile", baseInfoBean?.data?.mobile_star)

            }
            // The server is told which purpose the code is for: reset_password for the
            // forgotten-password mode and edit_mobile here.
            FORGET_PASSWORD_CHANGE_PHONE -> {
                jsonObject.put("type", "edit_mobile")
            }
        }
        val params = jsonObject.toString()

        RequestManager.getSms(
            params,
            object : RequestManager.RequestManagerCallback<SmsBean> {
                override fun requestSuccess(t: SmsBean) {
                    super.requestSuccess(t)
                    dismissLoading()
                    if (t.code == 200) {
                        // The countdown starts only after the server accepts the request, so a
                        // failed send leaves the button enabled for a retry.
                        handler.sendEmptyMessage(1)
                    } else {
                        requestFailure(t.msg)
                    }
                }

                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    dismissLoading()
                    LogUtils.e(errorMsg)
                    BuguToastUtils.showShort("获取失败$errorMsg")
                }
            }
        )
    }

    private fun getSmsLoginAfter() {
        if (!phoneNumberCheck(phoneNumberEditText.text.trim().toString())) {
            BuguToastUtils.showShort("请输入正确的手机号")
            return
        }
        showLoading()
        val jsonObject = JSONObject()
        // This request carries only the scene and the token. The phone check above looks only at
        // the masked field and adds no number to the body.
        jsonObject.put("scene", "edit_pass")
        jsonObject.put("token", SPUtils.getInstance().getString("token"))

        val params = jsonObject.toString()

        RequestManager.getSmsForLoginAfter(
            params,
            object : RequestManager.RequestManagerCallback<SmsBean> {
                override fun requestSuccess(t: SmsBean) {
                    super.requestSuccess(t)
                    dismissLoading()
                    if (t.code == 200) {
                        handler.sendEmptyMessage(1)
                    } else {
                        requestFailure(t.msg)
                    }
                }

                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    dismissLoading()
                    LogUtils.e(errorMsg)
                    BuguToastUtils.showShort("获取失败$errorMsg")
                }
            }
        )
    }

    /**
     * 状态处理
     */
    private fun dealStatus() {
        // Adds the status bar height to topBar's height and pads its top by the same amount, so
        // the bar's content sits below the status bar. Calling this more than once would add the
        // height again.
        topBar.layoutParams.height =
            topBar.layoutParams.height + StatusBarUtils.getHeight(this@ForgetPasswordActivity)
        topBar.setPadding(0, StatusBarUtils.getHeight(this@ForgetPasswordActivity), 0, 0)
        // Switches the status bar icons and text to dark.
        StatusBarUtils.setTextDark(this@ForgetPasswordActivity, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending countdown message, so the handler does not update the button after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
