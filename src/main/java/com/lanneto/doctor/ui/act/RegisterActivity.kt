/*
 * Runs the doctor sign-up screen: it checks the form fields, requests an SMS code and the list of
 * professional titles, and posts the registration JSON through RequestManager. Every tap is routed
 * through one onClick switch, which either validates input and shows a toast or starts one of the
 * three requests. The requests report back through callbacks that hide the loading indicator, show
 * the server message on failure, and on success update the screen or the stored preferences. A
 * Handler runs a once-a-second countdown on the SMS button after a code is sent, and onDestroy
 * clears its pending messages. Agreement consent is tracked in the isAgree field and the
 * "firstLogin" and "agreeXieYi" SPUtils keys.
 */
package com.lanneto.doctor.ui.act

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.RegisterBean
import com.lanneto.doctor.bean.SmsBean
import com.lanneto.doctor.bean.ZhiChengBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.finishAllActivity
import com.lanneto.doctor.utils.phoneNumberCheck
import com.lanneto.doctor.utils.token_value
import org.json.JSONObject

class RegisterActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set to true only when the empty checkbox is tapped after "firstLogin" has been cleared, and
     * set back to false by tapping the checked box; the okButton branch refuses to register while
     * it is false.
     */
    private var isAgree = false
    /**
     * Assigned only in the title picker callback, just before the title field's text is set, so
     * the okButton check that the title field is non-empty is what keeps register from reading
     * this lateinit before it has a value.
     */
    lateinit var zhiChengId: String
    /**
     * Cleared when an SMS request starts and set back to true in both the success and failure
     * callbacks, so repeated taps while a request is in flight send only one request.
     */
    private var enableClickSmsSendButton = true
    /**
     * Seconds left in the resend countdown; the handler shows it, lowers it by one each tick, and
     * resets it to 60 when it reaches 0.
     */
    private var countDown = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regitster)
        // Must run after setContentView, because dealStatus looks up the topBar view in the
        // inflated layout.
        dealStatus()
        this.findViewById<ImageView>(R.id.leftImage).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.centerText).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.centerText).text = "注册医生账号"
        this.findViewById<ImageView>(R.id.leftImage).setOnClickListener {
            this.finish()
        }
        this.findViewById<TextView>(R.id.getSms).setOnClickListener(this)
        this.findViewById<TextView>(R.id.goLogin).setOnClickListener(this)
        this.findViewById<Button>(R.id.okButton).setOnClickListener(this)
        this.findViewById<TextView>(R.id.agreeTextView).setOnClickListener(this)
        this.findViewById<TextView>(R.id.agreeTextView2).setOnClickListener(this)
        this.findViewById<TextView>(R.id.zhiChengEditText).setOnClickListener(this)
        findViewById<ImageView>(R.id.loginAgreeCheck).setOnClickListener(this)
        findViewById<ImageView>(R.id.loginNoAgreeImageView).setOnClickListener(this)
        val agreeStringBuilder = SpannableStringBuilder("我已阅读并同意《用户协议》和")
        // Indices 7 to 13 (end exclusive) cover the six characters from 《 to 》 in the
        // fourteen-character string, so only the bracketed agreement title is coloured, and the
        // trailing 和 keeps the default colour.
        agreeStringBuilder.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.c_4ea446)),
            7,
            13,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        this.findViewById<TextView>(R.id.agreeTextView).setText(agreeStringBuilder)
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * 沉浸式处理
     */
    private fun dealStatus() {
        // Adds the status bar height to topBar's height and also uses it as top padding, so the
        // bar reaches behind the status bar while its contents keep their original height below
        // it.
        findViewById<View>(R.id.topBar).getLayoutParams()
            .height = this.findViewById<View>(R.id.topBar).getLayoutParams().height + StatusBarUtils.getHeight(this)
        findViewById<View>(R.id.topBar).setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.getSms -> {
                val phoneNumber = this.findViewById<EditText>(R.id.phoneNumberEditText).text
                // The number is trimmed before phoneNumberCheck runs, so leading or trailing
                // spaces do not cause a rejection; register and sendSms trim it the same way.
                if (!phoneNumberCheck(phoneNumber.trim().toString())) {
                    BuguToastUtils.showShort("请输入正确的手机号")
                    return
                }
                // A failed number check returns before this flag is touched, so an invalid number
                // never locks the button.
                if (enableClickSmsSendButton) {
                    enableClickSmsSendButton = false
                    sendSms()
                }
            }
            R.id.goLogin -> {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }


            R.id.zhiChengEditText -> {
                // Hides the keyboard first so it does not cover the picker, which appears only
                // after the title request succeeds.
                KeyboardUtils.hideSoftInput(this)
                getZhiCheng()
            }

            // The checks run top to bottom, and the first one that fails shows its toast and
            // returns, so the user sees one problem at a time, in the order the fields appear in
            // this list.
            R.id.okButton -> {
                if (TextUtils.isEmpty(this.findViewById<EditText>(R.id.nameEditText).text)) {
                    BuguToastUtils.showShort("请输入正确的姓名")
                    return
                }

                if (TextUtils.isEmpty(this.findViewById<EditText>(R.id.chuZhenDoctorEditText).text)) {
                    BuguToastUtils.showShort("请输入出诊医院")
                    return
                }

                if (TextUtils.isEmpty(this.findViewById<EditText>(R.id.chuZhenKeShiEditText).text)) {
                    BuguToastUtils.showShort("请输入出诊科室")
                    return
                }

                if (TextUtils.isEmpty(this.findViewById<TextView>(R.id.zhiChengEditText).text)) {
                    BuguToastUtils.showShort("请输入职称")
                    return
                }

                val phoneNumber = this.findViewById<EditText>(R.id.phoneNumberEditText).text
                if (!phoneNumberCheck(phoneNumber.trim().toString())) {
                    BuguToastUtils.showShort("请输入正确的手机号")
                    return
                }

                if (TextUtils.isEmpty(this.findViewById<EditText>(R.id.smsEditText).text)) {
                    BuguToastUtils.showShort("请输入正确的验证码")
                    return
                }
                // Only the length is checked: for example "abc12" (5 characters) is rejected and
                // "abc123" passes.
                if (this.findViewById<EditText>(R.id.passwordEditText).text.toString().length < 6) {
                    BuguToastUtils.showShort("您输入的密码太短了")
                    return
                }
                if (!isAgree) {
                    BuguToastUtils.showShort("请阅读并同意用户协议和隐私政策")
                    return
                }
                register()
            }
            R.id.loginNoAgreeImageView -> {
                // "firstLogin" defaults to true and is cleared only by opening the agreement,
                // either from agreeTextView or from the dialog's button, so the checkbox cannot be
                // ticked until the agreement has been opened once.
                if (SPUtils.getInstance().getBoolean("firstLogin", true)) {
                    showXieYiDialog()
                    return
                }
                // Saves the consent under "agreeXieYi", while isAgree holds the same choice for
                // this screen; unticking later resets only isAgree.
                SPUtils.getInstance().put("agreeXieYi", true)
                isAgree = true
                this.findViewById<ImageView>(R.id.loginNoAgreeImageView).visibility = View.GONE
                this.findViewById<ImageView>(R.id.loginAgreeCheck).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.loginAgreeCheckDui).visibility = View.VISIBLE
            }

            R.id.loginAgreeCheck -> {
                isAgree = false
                this.findViewById<ImageView>(R.id.loginNoAgreeImageView).visibility = View.VISIBLE
                // INVISIBLE, not GONE, keeps the checked image's space in the layout, while the
                // other two views use GONE.
                this.findViewById<ImageView>(R.id.loginAgreeCheck).visibility = View.INVISIBLE
                this.findViewById<TextView>(R.id.loginAgreeCheckDui).visibility = View.GONE
            }
            R.id.agreeTextView -> {
                // Clearing "firstLogin" before opening the agreement page is what lets the next
                // checkbox tap tick the box instead of showing the dialog.
                SPUtils.getInstance().put("firstLogin", false)
                ShowLawActivity.forward(this, "agreement")
            }
            R.id.agreeTextView2 -> {
                ShowLawActivity.forward(this, "service")
            }
        }
    }


    //展示合同弹窗
    private fun showXieYiDialog() {
        val dialog = MaterialDialog(this)
        // The dialog cannot be closed by tapping outside it or by the back key, so the user has to
        // choose one of its three buttons.
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
        val view = LayoutInflater.from(this).inflate(
            R.layout.dialog_yinsi,
            null, false
        )
        view.findViewById<TextView>(R.id.dialogContent)
            .setText("使用布谷医生服务，需要您同意相关协议，我们将尽全力保障这些信息的安全")
        val agree = view.findViewById<TextView>(R.id.dialogConfirmText)
        agree.text = "查看协议"
        // Opening the agreement also clears "firstLogin", just as the agreeTextView link does, so
        // the checkbox works after the user comes back.
        agree.setOnClickListener {
            ShowLawActivity.forward(this, "agreement")
            SPUtils.getInstance().put("firstLogin", false)
            dialog.dismiss()
        }

        val noAgree = view.findViewById<TextView>(R.id.dialogCancelText)
        noAgree.text = "退出应用"
        // Both the cancel text and the close icon dismiss the dialog and call finishAllActivity.
        noAgree.setOnClickListener {
            dialog.dismiss()
            finishAllActivity()
        }


        view.findViewById<ImageView>(R.id.dialogClose).setOnClickListener {
            dialog.dismiss()
            finishAllActivity()
        }

        dialog.customView(view = view)
        dialog.show()
    }


    private fun getZhiCheng() {
        // The loading indicator stays up until one of the callbacks calls dismissLoading.
        showLoading()
        RequestManager.getZhiCheng(object :
            RequestManager.RequestManagerCallback<ZhiChengBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg.toString())
                dismissLoading()
            }

            override fun requestSuccess(t: ZhiChengBean) {
                super.requestSuccess(t)
                dismissLoading()
                // A response counts as usable only with code 200 and a non-empty data list;
                // otherwise its msg goes through requestFailure and is shown as a toast.
                if (t.code == 200 && t.data != null && t.data!!.isNotEmpty()) {
                    val lists: MutableList<String> = ArrayList()
                    t.data!!.forEach {
                        lists.add(it.name)
                    }
                    val builder = OptionsPickerBuilder(
                        this@RegisterActivity,
                        OnOptionsSelectListener { options1, options2, options3, v ->
                            //返回的分别是三个级别的选中位置
                            try {
                                // options1 is the selected row, and lists was filled from t.data
                                // in the same order, so the index maps straight back to the chosen
                                // title's id and name.
                                zhiChengId = t.data!![options1].id.toString()
                                findViewById<TextView>(R.id.zhiChengEditText).setText(t.data!![options1].name.toString())
                            } catch (e: Exception) {
                                LogUtils.e(e.toString())
                            }
                        })
                        .setCancelText("取消")//取消按钮文字
                        .setSubmitText("确定")//确认按钮文字
                        .build<String>()
                    // Only the first column is filled; the two null lists leave a single-level
                    // picker.
                    builder.setPicker(lists, null, null)
                    builder.show()
                } else {
                    requestFailure(t.msg)
                }
            }

        })
    }

    /**
     * Reads every field at call time, so it relies on the validation in onClick having passed just
     * before it is called.
     */
    fun register() {
        showLoading()
        val jsonObject = JSONObject()
        // Only the mobile number is trimmed; the other fields are sent exactly as typed.
        jsonObject.put("mobile", this.findViewById<EditText>(R.id.phoneNumberEditText).text.trim())
        jsonObject.put("smscode", this.findViewById<EditText>(R.id.smsEditText).text)
        jsonObject.put("name", this.findViewById<EditText>(R.id.nameEditText).text)
        jsonObject.put("password", this.findViewById<EditText>(R.id.passwordEditText).text)
        jsonObject.put("yiyuan", this.findViewById<EditText>(R.id.chuZhenDoctorEditText).text)
        jsonObject.put("keshi", this.findViewById<EditText>(R.id.chuZhenKeShiEditText).text)
        jsonObject.put(
            "zhicheng",
            zhiChengId
        )
        jsonObject.put("device_brand", Build.BRAND)
        jsonObject.put("device_model", Build.MODEL)
        jsonObject.put("device_system", "Android:" + Build.VERSION.RELEASE)
        jsonObject.put("device_version", "v" + AppUtils.getAppVersionName())
        // The JPush registration ID is sent together with the device brand, model, OS release and
        // app version.
        jsonObject.put("jpush_device", JPushInterface.getRegistrationID(this).toString())
        val content = jsonObject.toString()
        RequestManager.register(content, object :
            RequestManager.RequestManagerCallback<RegisterBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                BuguToastUtils.showShort(errorMsg.toString())
                LogUtils.e("register failure " + errorMsg)

            }

            override fun requestSuccess(t: RegisterBean) {
                super.requestSuccess(t)
                dismissLoading()
                if (t.code == 200) {
                    // Even with code 200, an errcode of 1 inside data is treated as a failure, and
                    // data's message is shown through the same failure path.
                    if (t.data?.errcode == 1) {
                        requestFailure(t.data!!.message)
                    } else {
                        // The access token goes into the in-memory token_value and into SPUtils
                        // under "token", along with "autoLogin" and the trimmed mobile number.
                        token_value = t.data!!.access_token
                        SPUtils.getInstance().put("token", t.data!!.access_token)
                        SPUtils.getInstance().put(
                            "autoLogin",
                            true
                        )
                        SPUtils.getInstance()
                            .put(
                                "mobile",
                                findViewById<EditText>(R.id.phoneNumberEditText).text.trim().toString()
                            )
                        val intent = Intent(this@RegisterActivity, RegisterResultActivity::class.java)
                        intent.putExtra("registerResultStatus", 1)
                        startActivity(intent)
                        // After the result screen has been started, finishAllActivity is called so
                        // this activity does not remain behind it.
                        finishAllActivity()
                    }
                } else {
                    requestFailure(t.msg)
                }
            }

        })

    }


    fun sendSms() {
        showLoading()
        val jsonObject = JSONObject()
        val phoneNumber = this.findViewById<EditText>(R.id.phoneNumberEditText).text
        jsonObject.put("mobile", phoneNumber.trim())
        // The "reg" type is sent with the trimmed mobile number.
        jsonObject.put("type", "reg")
        val content = jsonObject.toString()
        RequestManager.sendSms(content, object :
            RequestManager.RequestManagerCallback<SmsBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                enableClickSmsSendButton = true
                LogUtils.e("send failure " + errorMsg)
                BuguToastUtils.showShort("发送验证码失败：" + errorMsg)
            }

            override fun requestSuccess(t: SmsBean) {
                super.requestSuccess(t)
                dismissLoading()
                enableClickSmsSendButton = true
                if (t.code == 200) {
                    BuguToastUtils.showShort("发送成功")
                    // Message 1 starts the countdown, and each handled message schedules the next
                    // one, so this single message drives the whole sequence.
                    handler.sendEmptyMessage(1)
                    findViewById<EditText>(R.id.smsEditText).requestFocus()
                } else {
                    requestFailure(t.msg)
                }
            }

        })
    }

    /**
     * Each tick disables getSms and shows the seconds left. With countDown at 60 the first tick
     * shows "60 s" and lowers it to 59; the tick that shows "1 s" brings it to 0, and the next
     * one, about 60 seconds after the first, resets it to 60 and enables the button again.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // No message is scheduled in this branch, so the countdown stops here until the next
            // successful sendSms.
            if (countDown <= 0) {
                countDown = 60
                findViewById<TextView>(R.id.getSms).text = "获取验证码"
                findViewById<TextView>(R.id.getSms).setTextColor(resources.getColor(R.color.c_66B243))
                findViewById<TextView>(R.id.getSms).isEnabled = true
            } else {
                findViewById<TextView>(R.id.getSms).isEnabled = false
                findViewById<TextView>(R.id.getSms).text = "$countDown s 后重新获取"
                findViewById<TextView>(R.id.getSms).setTextColor(resources.getColor(R.color.c_93A1AD))
                countDown--
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending countdown messages so no tick reaches this activity's views after it
        // is destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
