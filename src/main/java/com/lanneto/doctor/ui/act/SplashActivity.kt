/*
 * Runs the launch screen: it shows a splash image, asks the server whether this app version needs
 * an update, then sends the user to login, a registration-result screen or the main screen. A 1500
 * ms timer races the version request, and whichever finishes first calls judgeLogin. The shared
 * handlerDeal flag and the removal of the pending timer keep the other one from routing again. An
 * update offer opens a dialog, and closing it leads to judgeLogin. judgeLogin opens LoginActivity,
 * or calls getBaseInfo for an auto-login on an unchanged version code, where the account status
 * picks the next screen.
 */
package com.lanneto.doctor.ui.act

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.BuildConfig
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.BaseInfoBean
import com.lanneto.doctor.bean.CheckVersionBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_splash.*

import org.json.JSONObject

class SplashActivity : BaseActivity() {

    /**
     * Set true only by the checkUpdate timer once it has started routing. After that the version
     * callbacks return without acting, so routing happens once.
     */
    var handlerDeal = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Glide.with(this).load(if (BuildConfig.WORK_STUDIO) R.drawable.splash_studio else R.drawable.splash)
            .into(splashImageView)
        // Starts the 1500 ms timer and the version request together; either one can lead on to
        // judgeLogin.
        checkUpdate()
    }

    /*----------------------------------------------------------------------------------------------
        -- 检查更新
      ----------------------------------------------------------------------------------------------*/
    private fun checkUpdate() {

        // Created on the main thread in onCreate, so the runnable also runs on the main thread.
        val handler = Handler()
        val runnable = Runnable {
            handlerDeal = true
            judgeLogin()
        }
        // If no version response arrives within 1500 ms, routing goes ahead without it and a later
        // response is ignored.
        handler.postDelayed(runnable, 1500)


        LogUtils.e("checkUpdate")
        val body = JSONObject().apply {
            put("device_type", "android")
            // The version is sent with a "v" prefix, e.g. version name 1.2.0 is sent as "v1.2.0".
            put("app_version", "v${AppUtils.getAppVersionName()}")
        }.toString()
        RequestManager.checkVersion(body, object :
            RequestManager.RequestManagerCallback<CheckVersionBean> {

            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)

                // A null token removes every pending message and callback on this handler, which
                // cancels the timer if it has not fired yet.
                handler.removeCallbacksAndMessages(null)

                LogUtils.e("checkUpdate requestFailure")

                // The timer already routed, so acting here would open a second screen.
                if (handlerDeal) {
                    return
                }

                judgeLogin()
            }

            override fun requestSuccess(t: CheckVersionBean) {
                super.requestSuccess(t)

                handler.removeCallbacksAndMessages(null)

                LogUtils.e("checkUpdate requestSuccess:" + t.toString())

                if (handlerDeal) {
                    return
                }

                // Null data or appUpdate 2 skips the dialog. Any other value, 3 included, shows
                // it.
                if (t.data == null || t.data.appUpdate == 2) {
                    judgeLogin()
                    return
                }

                showApplyDialog(t.data)
            }
        })
    }

    private fun showApplyDialog(data: CheckVersionBean.DataBean) {
        val dialogView = View.inflate(this, R.layout.dialog_check_update, null)
        val dialogUpdateTV = dialogView.findViewById<TextView>(R.id.dialogUpdate)
        val dialogLaterTV = dialogView.findViewById<TextView>(R.id.dialogLater)
        val dialogCloseIV = dialogView.findViewById<ImageView>(R.id.dialogClose)
        val dialogSubContentTV = dialogView.findViewById<TextView>(R.id.dialogSubContent)
        val dialogContentLayout = dialogView.findViewById<LinearLayout>(R.id.dialogContentLayout)
        val backgroundImage = dialogView.findViewById<ImageView>(R.id.backgroundImage)

        //根据图片宽度计算内容左右间距
        backgroundImage.post {
            // Runs inside post, after layout, because the image width is only measured then.
            val imageWidth = backgroundImage.width
            // Half the space left beside the image, e.g. screen 1080 px and image 900 px give
            // (1080 - 900) / 2 = 90 px on each side. The integer division happens before toFloat.
            val paddingUnit = ((ScreenUtils.getScreenWidth() - imageWidth) / 2).toFloat()
            dialogContentLayout.setPadding(
                paddingUnit.toInt(),
                0,
                paddingUnit.toInt(),
                0
            )
            //设置close按钮右边距
            val closeLP = dialogCloseIV.layoutParams as ConstraintLayout.LayoutParams
            // 45 dp from the top, and a right margin equal to the side padding so the close button
            // lines up with the content edge.
            closeLP.setMargins(0, SizeUtils.dp2px(45f), paddingUnit.toInt(), 0)
        }

        // For a forced update, close and later are hidden and the dialog is not cancelable, so
        // only the update button is left and the dialog never leaves. INVISIBLE keeps the
        // sub-content's space in the layout.
        if (data.appUpdate == 3) {//强制更新
            dialogCloseIV.visibility = View.GONE
            dialogLaterTV.visibility = View.GONE
            dialogSubContentTV.visibility = View.INVISIBLE
        }

        // The dialog stays open after the browser launches, so it is still showing on return to
        // the app.
        dialogUpdateTV.setOnClickListener {
            openBrowser(data.apkUrl)
        }

        dialogLaterTV.setOnClickListener {
            dialog?.dismiss()
            judgeLogin()
        }

        dialogCloseIV.setOnClickListener {
            dialog?.dismiss()
            judgeLogin()
        }

        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)

        // The later and close listeners use this dialog property. They can only run after it is
        // assigned here.
        dialog = builder.create()

        // A transparent window background lets only the dialog layout's own drawing show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.show()
        // Set after show but still in effect: the back key cannot close the dialog.
        dialog.setCancelable(false)

    }


    /*----------------------------------------------------------------------------------------------
      -- 判断是不是自动登录,是自动登录就直接访问基础信息接口，不是就新版本也不行
      ----------------------------------------------------------------------------------------------*/
    private fun judgeLogin() {
        var lastVERSION_CODE = SPUtils.getInstance().getInt("lastVersionCODE")
        var isNewVersion = false
        // A changed code counts as a new version and is stored at once. For example, stored 5 and
        // current 6 force the login screen this time, and the next launch of version 6 allows
        // auto-login again.
        if (AppUtils.getAppVersionCode() != lastVERSION_CODE) {
            isNewVersion = true
            SPUtils.getInstance().put("lastVersionCODE", AppUtils.getAppVersionCode());
        }

        // Auto-login needs the autoLogin flag and an unchanged version code. Otherwise the login
        // screen replaces this one.
        if (SPUtils.getInstance().getBoolean("autoLogin") && !isNewVersion) {
            getBaseInfo()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /*----------------------------------------------------------------------------------------------
      -- 获取基础信息
      ----------------------------------------------------------------------------------------------*/
    fun getBaseInfo() {

        // Uses the token kept in preferences by an earlier login.
        RequestManager.getBaseInfo(
            SPUtils.getInstance().getString("token"),
            object :
                RequestManager.RequestManagerCallback<BaseInfoBean> {
                // Also called directly from requestSuccess with an empty message when the returned
                // data is rejected.
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)

                    BuguToastUtils.showShort("自动登录失败，请重新登录")
                    val intent = Intent(this@SplashActivity, LoginActivity::class.java)
                    this@SplashActivity.startActivity(intent)
                    this@SplashActivity.finish()
                }

                override fun requestSuccess(t: BaseInfoBean) {
                    super.requestSuccess(t)

                    // With an empty mobile_star auto-login fails, and the login screen opens.
                    if (TextUtils.isEmpty(t.data.mobile_star)) {
                        requestFailure("")
                        return
                    }

                    // Maps account status to result screens: 0→1, 1→4, 2 with enter_flag 0→3, 3→2.
                    // Any other status fails like a missing mobile_star.
                    when (t.data.status) {
                        0 -> {//提交申请
                            this@SplashActivity.intoRegisterResultActivity(1)
                        }
                        1 -> {//审核中
                            this@SplashActivity.intoRegisterResultActivity(4)
                        }
                        2 -> {//审核通过
                            // An approved account with enter_flag 0 goes to the result screen. Any
                            // other enter_flag opens MainActivity.
                            if (t.data.enter_flag == 0) {
                                this@SplashActivity.intoRegisterResultActivity(3)
                            } else {
                                this@SplashActivity.startActivity(
                                    Intent(
                                        this@SplashActivity,
                                        MainActivity::class.java
                                    )
                                )
                                this@SplashActivity.finish()
                            }
                        }
                        3 -> {//审核未通过
                            this@SplashActivity.intoRegisterResultActivity(2, t)
                        }
                        else -> requestFailure("")
                    }
                }
            })
    }


    /**
     * Status 1 and 2 add a title and content, and status 2 also adds the failure reason and phone
     * from t. Status 3 and 4 pass only registerResultStatus, and t is read only for status 2.
     */
    private fun intoRegisterResultActivity(status: Int, t: BaseInfoBean? = null) {
        val intent = Intent(this, RegisterResultActivity::class.java)
        intent.putExtra("registerResultStatus", status)
        when (status) {
            1 -> {
                intent.putExtra("title", "温馨提示");
                intent.putExtra("content", "您已注册医生帐号");
            }
            2 -> {
                intent.putExtra("title", "温馨提示");
                intent.putExtra("content", "抱歉！您的帐号申请未通过审核。");
                intent.putExtra(
                    "reason",
                    "原因：" + t?.data?.failed_reason + "\n如需帮助，请联系客服：" + t?.data?.website_tel
                );
                intent.putExtra("tell", (t?.data?.website_tel).toString());
            }

        }
        startActivity(intent)
        // Finishing removes the splash screen from the back stack.
        finish()
    }

    private fun openBrowser(url: String?) {

        // Catches both null and empty URLs.
        if (TextUtils.isEmpty(url)) {
            BuguToastUtils.showShort("下载地址有误,请到应用市场更新")
            return
        }

        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        intent.data = Uri.parse(url)


        // With no app to handle the URL nothing opens, and any update dialog stays on screen.
        if (null != intent.resolveActivity(packageManager)) {
            startActivity(Intent.createChooser(intent, "请选择浏览器"))
        }
    }
}
