/*
 * Runs the doctor login screen, which signs in by phone number with either a password or an SMS
 * code. Taps go through onClick, which switches the login mode, the agreement checkbox and
 * navigation, or calls getSms or login. A successful login stores the token in SPUtils and sets
 * token_value, then getBaseInfo reads that token back and picks the next screen from the account
 * status. The shared fields isSmsLogin, isAgree and countDown hold the state between clicks. On
 * first use the privacy dialog must be accepted before BuguApplication.context.initThird is
 * called.
 */
package com.lanneto.doctor.ui.act

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.ModalDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.BuguApplication
import com.lanneto.doctor.BuildConfig
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.BaseInfoBean
import com.lanneto.doctor.bean.LoginBean
import com.lanneto.doctor.bean.SmsBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.phoneNumberCheck
import com.lanneto.doctor.utils.token_value

import org.json.JSONObject

/**
 * Each clickable view wired in onCreate routes to this activity's onClick, so a new button needs
 * both a setOnClickListener call there and a branch in the when.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * The seconds left before another SMS code can be requested; the handler lowers it and resets
     * it to 60 when it reaches zero.
     */
    private var countDown = 60
    //验证码倒计时
    private val handler = object : Handler() {
        // Each message shows the current countDown on getSms, lowers it by one and posts the next
        // tick a second later. Starting at 60, the button reads 60 s down to 1 s, and the 61st
        // message sees 0, resets it to 60 and enables the button again. The handler is created
        // with the activity on the main thread, so the view updates run there.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (countDown <= 0) {
                countDown = 60
                findViewById<TextView>(R.id.getSms).text = "获取验证码"
                findViewById<TextView>(R.id.getSms).setTextColor(resources.getColor(R.color.c_66B243))
                findViewById<TextView>(R.id.getSms).isEnabled = true
                return
            }
            // The button stays disabled during the countdown, so a second tap can't start a
            // parallel chain of messages.
            findViewById<TextView>(R.id.getSms).isEnabled = false
            findViewById<TextView>(R.id.getSms).text = "$countDown s 后重新获取"
            findViewById<TextView>(R.id.getSms).setTextColor(resources.getColor(R.color.c_93A1AD))
            // The delayed what=1 message keeps the loop going; only the reset branch or onDestroy
            // stops it.
            countDown--
            sendEmptyMessageDelayed(1, 1000)
        }
    }
    /**
     * False means password mode, true means SMS-code mode; login reads it to choose between the
     * "password" and "code" fields.
     */
    private var isSmsLogin = false

    /**
     * Logo taps since the last dialog; after 8 taps it returns to zero.
     */
    private var clickLogoCount = 0
    /**
     * Opens a dialog to choose between two RequestManager.switchUrl settings. Each choice closes
     * the dialog first and then calls switchUrl, with debug true or false.
     */
    private fun showCustomViewDialog(
        dialogBehavior: DialogBehavior = ModalDialog
    ) {
        // Tapping outside does not close the dialog, so it closes only through one of its three
        // text buttons.
        val dialog = MaterialDialog(this@LoginActivity, dialogBehavior)
            .cancelOnTouchOutside(false)
        dialog.customView(
            R.layout.switch_base_url_dialog,
            scrollable = true,
            horizontalPadding = true
        )
        dialog.show()
        // The window background is set after show(), once the dialog has a window; before that,
        // dialog.window can be null and the safe call would skip it.
        dialog.window?.setBackgroundDrawableResource(R.color.c_55000000)
        val customView = dialog.getCustomView()
        customView.setPadding(0,0,0,0)
        customView.findViewById<TextView>(R.id.cancelText).setOnClickListener {
            dialog.cancel()
        }
        customView.findViewById<TextView>(R.id.debugText).setOnClickListener {
            dialog.cancel()
            RequestManager.switchUrl(debug = true)
        }
        customView.findViewById<TextView>(R.id.releaseText).setOnClickListener {
            dialog.cancel()
            RequestManager.switchUrl(debug = false)
        }
    }
    /**
     * The agreement checkbox state. It starts false on every creation, so the user must tick the
     * box before login passes its first check.
     */
    private var isAgree = false
    /**
     * The two differentPlaces vars are used as Intent extra keys: one flags the notice dialog, the
     * other carries its message text.
     */
    companion object {
        /**
         * Opens the login screen with the mobile prefilled, but onCreate then overwrites it with
         * any mobile saved in SPUtils.
         */
        fun forward(context: Context, mobile: String) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("mobile", mobile)
            context.startActivity(intent)
        }

        var differentPlacesLogin = "differentPlacesLogin"
        var differentPlacesLoginTips = "differentPlacesLoginTips"
    }


    /**
     * Builds the screen in order: status-bar padding, logo, styled texts, click listeners, mobile
     * prefill, then the privacy dialog and the notice dialog if each is needed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        dealStatus()
        findViewById<ImageView>(R.id.logo).setOnClickListener {

            // A hidden trigger: the count is not reset by time, so any 8 taps on the logo open the
            // bottom-sheet URL switch.
            clickLogoCount++

            if (clickLogoCount >= 8) {
                clickLogoCount = 0
                showCustomViewDialog(BottomSheet(LayoutMode.WRAP_CONTENT))
            }
        }

        // The WORK_STUDIO build flag picks one of two logo images.
        if (BuildConfig.WORK_STUDIO) {
            findViewById<ImageView>(R.id.logo).setImageResource(R.mipmap.logo_studio)
        } else {
            findViewById<ImageView>(R.id.logo).setImageResource(R.mipmap.logo_yl)
        }

        // Characters 0 to 8 (exclusive) are the question part of the text and get the grey colour;
        // the last four characters keep the TextView's default colour.
        val builder = SpannableStringBuilder("还没有医生账号？立即注册")
        builder.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.c_93A1AD)),
            0,
            8,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.registerText).text = builder

        // Indexes 7 to 13 cover the bracketed agreement title, from the opening 《 to the closing
        // 》, and colour it green.
        val agreeStringBuilder = SpannableStringBuilder("我已阅读并同意《用户协议》和")
        agreeStringBuilder.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.c_4ea446)),
            7,
            13,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.agreeTextView).text = agreeStringBuilder

        findViewById<TextView>(R.id.registerText).setOnClickListener(this)
        findViewById<Button>(R.id.loginButton).setOnClickListener(this)
        findViewById<TextView>(R.id.smsLogin).setOnClickListener(this)
        findViewById<TextView>(R.id.forgetPasswordText).setOnClickListener(this)
        findViewById<TextView>(R.id.getSms).setOnClickListener(this)
        findViewById<TextView>(R.id.accountLogin).setOnClickListener(this)
        findViewById<ImageView>(R.id.loginAgreeCheck).setOnClickListener(this)
        findViewById<ImageView>(R.id.loginNoAgreeImageView).setOnClickListener(this)
        findViewById<TextView>(R.id.agreeTextView).setOnClickListener(this)
        findViewById<TextView>(R.id.agreeTextView2).setOnClickListener(this)
        // The saved mobile is read after the Intent extra, so when both exist the saved value wins
        // and focus moves to the password field.
        val mobile = intent.getStringExtra("mobile")
        if (!TextUtils.isEmpty(mobile)) {
            findViewById<EditText>(R.id.usernameEditText).setText(mobile)
        }
        val savedMobile = SPUtils.getInstance().getString("mobile")
        if (!TextUtils.isEmpty(savedMobile)) {
            findViewById<EditText>(R.id.usernameEditText).setText(savedMobile)
            findViewById<EditText>(R.id.passwordEditText).requestFocus()
        }
        // The privacy dialog appears until its confirm button stores agreeYinSi as true.
        if (!SPUtils.getInstance().getBoolean("agreeYinSi")) {
            showYinSiDialog()
        }

        // Shown when the caller sets the differentPlacesLogin extra to true; the message comes
        // from the differentPlacesLoginTips extra.
        if (intent.getBooleanExtra(differentPlacesLogin, false)) {
            differentPlacesLoginDialog()
        }
    }

    /**
     * A dialog that can't be cancelled, with one confirm button that only dismisses it; it shows
     * the notice text and changes no login state.
     */
    private fun differentPlacesLoginDialog() {
        val dialog = MaterialDialog(this)
        dialog.cornerRadius(ConvertUtils.dp2px(5f).toFloat())
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
        val rootView = LayoutInflater.from(this).inflate(R.layout.dialog_logout, null, false)
        rootView.findViewById<TextView>(R.id.dialogContent).text =  intent.getStringExtra(differentPlacesLoginTips).toString()
        val dialogConfirmText = rootView.findViewById<TextView>(R.id.dialogConfirmText)
        dialogConfirmText.setOnClickListener {
            dialog.dismiss()
        }
        // The passed-in rootView is used as the custom view, with no layout resource and no
        // scrolling or padding.
        dialog.customView(null, rootView, false, false, false, false)
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * A follow-up shown when the privacy dialog is declined: "查看协议" reopens the privacy dialog,
     * while close or the X only dismiss, leaving agreeYinSi unset so the prompt comes back on the
     * next onCreate.
     */
    private fun showXieYiDialog() {
        val dialog = MaterialDialog(this)
        dialog.cornerRadius(ConvertUtils.dp2px(5f).toFloat())
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
        val rootView = LayoutInflater.from(this).inflate(R.layout.dialog_yinsi, null, false)
        val dialogContent = rootView.findViewById<TextView>(R.id.dialogContent)
        dialogContent.text = "使用布谷医生服务，需要您同意相关协议，我们将尽全力保障这些信息的安全"
        val dialogConfirmText = rootView.findViewById<TextView>(R.id.dialogConfirmText)
        dialogConfirmText.text = "查看协议"
        dialogConfirmText.setOnClickListener {
            showYinSiDialog()
            dialog.dismiss()
        }
        val dialogCancelText = rootView.findViewById<TextView>(R.id.dialogCancelText)
        dialogCancelText.text = "关闭"
        dialogCancelText.setOnClickListener {
            dialog.dismiss()
        }
        rootView.findViewById<ImageView>(R.id.dialogClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.customView(null, rootView, false, false, false, false)
        dialog.show()
    }

    /**
     * The main consent dialog. Confirm stores the consent flags and starts initThird, cancel falls
     * back to showXieYiDialog, and the close icon ends the activity. The back key and outside taps
     * can't close it.
     */
    private fun showYinSiDialog() {
        val dialog = MaterialDialog(this)
        dialog.cornerRadius(ConvertUtils.dp2px(5f).toFloat())
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
        val rootView = LayoutInflater.from(this).inflate(R.layout.dialog_yinsi, null, false)
        val dialogContent = rootView.findViewById<TextView>(R.id.dialogContent)
        val dialogContentText =
            "感谢您信任并使用布谷医生。我们依据相关法律制定了《用户协议》和《隐私政策》,请您在点击同意之前务必仔细阅读并充分理解相关条款,其中的重点条款已为您标注,方便您了解自己的权利。如您同意所列条款,点击同意即可使用布谷医生为您提供的产品和服务。"
        // Two ClickableSpans turn the bracketed titles into links, located by searching for the
        // bracket characters rather than by fixed offsets.
        val dialogContentSpannable = SpannableString(dialogContentText)
        // The first 《 to the first 》 plus one covers the first bracketed title, so a tap opens
        // ShowLawActivity with "agreement".
        dialogContentSpannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Opening the agreement also stores firstLogin as false, the same as the
                // agreeTextView click does.
                SPUtils.getInstance().put("firstLogin", false)
                ShowLawActivity.forward(this@LoginActivity, "agreement")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = resources.getColor(R.color.c_199AE4)
            }
        }, dialogContentText.indexOf("《", 0, false),
            dialogContentText.indexOf("》", 0, false) + 1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // The 《 right after the first "和《" up to "策》" plus two covers the second title, whose tap
        // opens ShowLawActivity with "service".
        dialogContentSpannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                ShowLawActivity.forward(this@LoginActivity, "service")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = resources.getColor(R.color.c_199AE4)
            }
        }, dialogContentText.indexOf("和《", 0, false) + 1,
            dialogContentText.indexOf("策》", 0, false) + 2,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        dialogContent.text = dialogContentSpannable
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
        dialogContent.movementMethod = LinkMovementMethod.getInstance()
        val dialogConfirmText = rootView.findViewById<TextView>(R.id.dialogConfirmText)
        // Consent is stored before initThird, so the flags are already set when third-party setup
        // runs.
        dialogConfirmText.setOnClickListener {
            dialog.dismiss()
            SPUtils.getInstance().put("agreeYinSi", true)
            SPUtils.getInstance().put("agreeXieYi", true)
            SPUtils.getInstance().put("firstLogin", false)
            BuguApplication.context.initThird()
        }
        val dialogCancelText = rootView.findViewById<TextView>(R.id.dialogCancelText)
        // Declining is not final; it hands over to showXieYiDialog, which can reopen this dialog.
        dialogCancelText.setOnClickListener {
            dialog.dismiss()
            showXieYiDialog()
        }
        // Closing via the X leaves the login screen entirely, since login can't go on without
        // consent.
        rootView.findViewById<ImageView>(R.id.dialogClose).setOnClickListener {
            dialog.dismiss()
            finish()
        }

        dialog.customView(null, rootView, false, false, false, false)
        dialog.show()
    }

    /**
     * Pads the root by the status-bar height so content sits below it, and switches the status-bar
     * icons to dark.
     */
    private fun dealStatus() {
        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.loginRoot).setPadding(
            0,
            StatusBarUtils.getHeight(this),
            0,
            0
        )
        StatusBarUtils.setTextDark(this, true)
    }

    /**
     * A null view or an unlisted id matches no branch and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.registerText -> {
                startActivity(Intent(this, RegisterActivity::class.java))
            }
            R.id.loginButton -> {
                login()
            }
            // Switching to SMS mode runs only from password mode. It changes the field to numeric
            // input with the SMS hint, swaps the forgot-password link for the getSms button,
            // restyles both tabs and clears the field so no typed password is sent as a code.
            R.id.smsLogin -> {
                //短信登录
                if (!isSmsLogin) {
                    // A numeric keypad for the SMS code.
                    findViewById<EditText>(R.id.passwordEditText).inputType = InputType.TYPE_CLASS_NUMBER
                    findViewById<EditText>(R.id.passwordEditText).hint =
                        resources.getString(R.string.hint_sms)
                    findViewById<TextView>(R.id.forgetPasswordText).visibility = View.GONE
                    findViewById<TextView>(R.id.getSms).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.smsLogin).setBackgroundResource(R.drawable.corners_199ae4_right)
                    findViewById<TextView>(R.id.smsLogin).setTextColor(resources.getColor(R.color.white))
                    findViewById<TextView>(R.id.accountLogin).setBackgroundResource(R.drawable.corners_f1f3f6_left)
                    findViewById<TextView>(R.id.accountLogin).setTextColor(resources.getColor(R.color.c_9FA8B0))
                    isSmsLogin = !isSmsLogin
                    findViewById<EditText>(R.id.passwordEditText).setText("")
                }
            }
            // The reverse of the SMS branch. It runs only in SMS mode, restores masked text input,
            // shows the forgot-password link and clears the field.
            R.id.accountLogin -> {
                //账号登录
                if (isSmsLogin) {
                    // Masked text input.
                    findViewById<EditText>(R.id.passwordEditText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    findViewById<EditText>(R.id.passwordEditText).hint =
                        resources.getString(R.string.hint_password)
                    findViewById<TextView>(R.id.forgetPasswordText).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.getSms).visibility = View.GONE
                    findViewById<TextView>(R.id.accountLogin).setBackgroundResource(R.drawable.corners_199ae4_left)
                    findViewById<TextView>(R.id.accountLogin).setTextColor(resources.getColor(R.color.white))
                    findViewById<TextView>(R.id.smsLogin).setBackgroundResource(R.drawable.corners_f1f3f6_right)
                    findViewById<TextView>(R.id.smsLogin).setTextColor(resources.getColor(R.color.c_9FA8B0))
                    findViewById<EditText>(R.id.passwordEditText).setText("")
                    isSmsLogin = !isSmsLogin
                }
            }
            // Passes the mobile currently typed in, which may be empty, on to the reset screen.
            R.id.forgetPasswordText -> {
                val intent = Intent(this, ForgetPasswordActivity::class.java)
                intent.putExtra("mobile", findViewById<EditText>(R.id.usernameEditText).text.toString())
                startActivity(intent)
            }
            R.id.getSms -> {
                getSms()
            }
            // The two image views act as one checkbox: loginAgreeCheck is visible when agreed,
            // loginNoAgreeImageView when not, and the tick text follows the agreed state.
            R.id.loginAgreeCheck -> {
                isAgree = false
                findViewById<ImageView>(R.id.loginNoAgreeImageView).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.loginAgreeCheck).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.loginAgreeCheckDui).visibility = View.GONE
            }
            R.id.loginNoAgreeImageView -> {
                isAgree = true
                findViewById<ImageView>(R.id.loginNoAgreeImageView).visibility = View.GONE
                findViewById<ImageView>(R.id.loginAgreeCheck).visibility = View.VISIBLE
                findViewById<TextView>(R.id.loginAgreeCheckDui).visibility = View.VISIBLE
            }
            // Like the span in the privacy dialog, opening the agreement here also stores
            // firstLogin as false.
            R.id.agreeTextView -> {
                SPUtils.getInstance().put("firstLogin", false)
                ShowLawActivity.forward(this, "agreement")
            }
            R.id.agreeTextView2 -> {
                ShowLawActivity.forward(this, "service")
            }
        }
    }

    /**
     * Styles a single right-side tab: true applies the selected blue background and white text,
     * and false applies the grey background and grey text.
     */
    private fun selectButton(button: Button, isLeftSelected: Boolean) {
        if (isLeftSelected) {
            button.setBackgroundResource(R.drawable.corners_199ae4_right)
            button.setTextColor(resources.getColor(R.color.white))
        } else {
            button.setBackgroundResource(R.drawable.corners_f1f3f6_right)
            button.setTextColor(resources.getColor(R.color.c_9FA8B0))
        }
    }

    /**
     * 获取验证码
     */
    private fun getSms() {
        //验证手机号
        if (!findViewById<EditText>(R.id.usernameEditText).text.trim().toString()
                .phoneNumberCheck()
        ) {
            BuguToastUtils.showShort("请输入正确的手机号")
            return
        }
        // The loading indicator is dismissed in both callbacks, including a non-200 reply, which
        // goes through requestFailure.
        showLoading()
        val jsonObject = JSONObject()
        // The trimmed mobile and the type "login" make up the request body; the code that comes
        // back is what login later sends as "code".
        jsonObject.put("mobile", findViewById<EditText>(R.id.usernameEditText).text.trim())
        jsonObject.put("type", "login")
        val json = jsonObject.toString()
        // A reply with code 200 starts the countdown with a what=1 message; any other code is
        // passed to requestFailure with the server msg and shown as a toast.
        RequestManager.getSms(json, object : RequestManager.RequestManagerCallback<SmsBean> {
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
                    requestFailure(t.msg)
                }
            }
        })
    }

    /**
     * 登录
     */
    private fun login() {
        // The checks run in order: agreement first, then phone format. A failed check shows a
        // toast and returns before any loading state or request.
        if (!isAgree) {
            BuguToastUtils.showShort("请阅读并同意用户协议和隐私政策")
            return
        }
        //验证手机号
        if (!findViewById<EditText>(R.id.usernameEditText).text.trim().toString()
                .phoneNumberCheck()
        ) {
            BuguToastUtils.showShort("请输入正确的手机号")
            return
        }
        // Both modes send the trimmed mobile and add the password field's content as either "code"
        // or "password", depending on isSmsLogin.
        showLoading()
        val jsonObject = JSONObject()
        if (isSmsLogin) {
            jsonObject.put("mobile", findViewById<EditText>(R.id.usernameEditText).text.trim())
            jsonObject.put("code", findViewById<EditText>(R.id.passwordEditText).text.trim())
        } else {
            jsonObject.put("mobile", findViewById<EditText>(R.id.usernameEditText).text.trim())
            jsonObject.put("password", findViewById<EditText>(R.id.passwordEditText).text.trim())
        }
        // Device details go with every login: brand, model, OS release prefixed "Android:", app
        // version prefixed "v", and the JPush registration ID.
        jsonObject.put("device_brand", Build.BRAND)
        jsonObject.put("device_model", Build.MODEL)
        jsonObject.put("device_system", "Android:${Build.VERSION.RELEASE}")
        jsonObject.put("device_version", "v${AppUtils.getAppVersionName()}")
        jsonObject.put("jpush_device", JPushInterface.getRegistrationID(this).toString())
        val json = jsonObject.toString()
        RequestManager.login(json, object : RequestManager.RequestManagerCallback<LoginBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                LogUtils.e(errorMsg)
                BuguToastUtils.showShort("登录失败$errorMsg")
            }

            // Success needs code 200, a non-null data and a non-empty access_token; any other
            // reply goes to requestFailure with the server message.
            override fun requestSuccess(t: LoginBean) {
                super.requestSuccess(t)
                dismissLoading()
                // Stores the token, autoLogin and the trimmed mobile (which onCreate reads back
                // next time), and sets the global token_value before getBaseInfo reads the token
                // from SPUtils.
                if (t.code == 200 && t.data != null && !TextUtils.isEmpty(t.data.access_token)) {
                    SPUtils.getInstance().put("token", t.data.access_token)
                    SPUtils.getInstance().put("autoLogin", true)
                    SPUtils.getInstance().put("mobile", findViewById<EditText>(R.id.usernameEditText).text.trim().toString())
                    token_value = t.data.access_token
                    getBaseInfo()
                } else {
                    requestFailure(t.msg)
                }
            }
        })
    }

    /**
     * Reads the token that login stored and routes by account status. On failure only a toast is
     * shown, and the user stays on this screen.
     */
    fun getBaseInfo() {
        val token = SPUtils.getInstance().getString("token")
        RequestManager.getBaseInfo(
            token,
            object : RequestManager.RequestManagerCallback<BaseInfoBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    BuguToastUtils.showShort("登录失败，请重新登录")
                }

                override fun requestSuccess(t: BaseInfoBean) {
                    super.requestSuccess(t)
                    //【用户状态】0-未认证；1-待审核；2-审核通过；3-审核失败
                    when (t.data.status) {
                        // Status 0 (not verified) opens the result screen in its mode 1, with the
                        // "already registered" title and content.
                        0 -> {
                            //前往认证页面
                            intoRegisterResultActivity(1)
                        }
                        // Status 1 (awaiting review) opens the result screen in mode 4, which
                        // carries no extra text.
                        1 -> {
                            //跳转审核页面
                            intoRegisterResultActivity(4)
                        }
                        // Status 2 (approved) opens MainActivity only if enter_flag is not 0. With
                        // enter_flag 0 it shows result mode 3 instead. Any status outside 0 to 3
                        // leaves the user on this screen.
                        2 -> {
                            //跳转工作台
                            if (t.data.enter_flag == 0) {
                                intoRegisterResultActivity(3)
                            } else {
                                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                finish()
                            }
                        }
                        // Status 3 (rejected) passes the whole bean so the failure reason and
                        // service phone can go into the extras.
                        3 -> {
                            //跳转审核失败页面
                            intoRegisterResultActivity(2, t)
                        }
                    }
                }
            })
    }

    /**
     * Always finishes this activity after starting the result screen. Only mode 2, which reads t,
     * and mode 1 add texts; other modes pass just registerResultStatus.
     */
    private fun intoRegisterResultActivity(status: Int, t: BaseInfoBean? = null) {
        val intent = Intent(this, RegisterResultActivity::class.java)
        intent.putExtra("registerResultStatus", status)
        when(status) {
            2 -> {
                intent.putExtra("title", "温馨提示")
                intent.putExtra("content", "抱歉！您的帐号申请未通过审核。")
                // The safe calls give the text "null" in the reason and phone strings when t or
                // its fields are missing.
                intent.putExtra("reason", "原因：${t?.data?.failed_reason}\n 如需帮助，请联系客服：${t?.data?.website_tel}")
                intent.putExtra("tell", "${t?.data?.website_tel}")
            }
            1 -> {
                intent.run {
                    putExtra("title", "温馨提示")
                    putExtra("content", "您已注册医生帐号")
                }
            }
        }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing every pending message stops the countdown loop, so no tick runs findViewById on
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }
}
