/*
 * Settings screen that shows the app version and disk cache size, clears the cache, opens the
 * legal, about and account-cancellation pages and logs out. The legal, about and cancellation
 * pages are all ShowLawActivity, opened with a key that names the page. Most rows share onClick as
 * their listener, while the cache and cancel-account rows get their own lambdas. Logout clears the
 * stored token, auto-login flag and base info only after the server call succeeds, then opens
 * LoginActivity and calls finishAllActivity.
 */
package com.lanneto.doctor.ui.act

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.R
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.finishAllActivity

class SettingActivity : AppCompatActivity() ,View.OnClickListener{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        dealStatus()
        findViewById<TextView>(R.id.logout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.currentVersion).setOnClickListener (this)
        findViewById<LinearLayout>(R.id.cleanCache).setOnClickListener ( this)
        findViewById<LinearLayout>(R.id.yinSiBaoHu).setOnClickListener ( this)
        findViewById<LinearLayout>(R.id.aboutUs).setOnClickListener ( this)
        findViewById<LinearLayout>(R.id.fuWuTiaoKuan).setOnClickListener ( this)
        findViewById<TextView>(R.id.versionNumber).text = "V "+AppUtils.getAppVersionName()
        // getCacheSize is in bytes, and two integer divisions by 1024 give whole megabytes, so
        // 1,572,864 bytes shows "1 MB" and anything under 1 MB shows "0 MB".
        findViewById<TextView>(R.id.caCheText).text = ""+(CacheDiskStaticUtils.getCacheSize()/1024/1024)+" MB"
        // The size is read again after clearing, so the text shows what is left.
        findViewById<LinearLayout>(R.id.cleanCache).setOnClickListener {
            CacheDiskStaticUtils.clear()
            findViewById<TextView>(R.id.caCheText).text = ""+(CacheDiskStaticUtils.getCacheSize()/1024/1024)+" MB"
        }
        findViewById<LinearLayout>(R.id.cancelAccount).setOnClickListener {
            ShowLawActivity.forward(this, "log_off")
        }

    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Height and top padding of the top bar both grow by the status bar height, so the title and
     * back icon sit below the status bar.
     */
    private fun dealStatus() {
        findViewById<View>(R.id.topBar).layoutParams.height =
            findViewById<View>(R.id.topBar).layoutParams.height + StatusBarUtils.getHeight(this)
        findViewById<View>(R.id.topBar).setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
        findViewById<ImageView>(R.id.leftImage).visibility = View.VISIBLE
        findViewById<TextView>(R.id.centerText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.centerText).text = "设置"
        findViewById<ImageView>(R.id.leftImage).setOnClickListener {
            finish()
        }
    }



    /**
     * Routes taps by view id; each legal page is the same activity opened with a different key.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.logout -> {
                logout()
            }
            R.id.currentVersion -> {

            }
            R.id.cleanCache -> {

            }
            R.id.yinSiBaoHu -> {
                ShowLawActivity.forward(this,  "service")
            }
            R.id.aboutUs -> {
                ShowLawActivity.forward(this, "about")
            }
            R.id.fuWuTiaoKuan -> {
                ShowLawActivity.forward(this,  "agreement")
            }
        }
    }

    fun logout() {
        RequestManager.logout(object : RequestManager.RequestManagerCallback<Any> {
            override fun requestSuccess(t: Any) {
                super.requestSuccess(t)
                // Stored values are overwritten with empty or false rather than removed.
                SPUtils.getInstance().put("token", "")
                SPUtils.getInstance().put("autoLogin", false)
                SPUtils.getInstance().put("baseInfoJson", "")
                startActivity(Intent(this@SettingActivity, LoginActivity::class.java))
                finishAllActivity()

            }

            // On failure nothing stored is cleared and the user stays on this screen, shown the
            // server's message.
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg)
            }

        })
    }
}
