/*
 * Base for the app's screens. It stores the most recently created instance in the companion field,
 * moves the content frame up above a device navigation bar, and manages one loading dialog. A
 * forced logout runs in order: showLogoutDialog stores the message text, then posts message 1; the
 * handler clears the saved login values, opens the login screen with that text and calls
 * finishAllActivity. gson stays uninitialised until initGson is called.
 */
package com.lanneto.doctor

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.ui.act.LoginActivity
import com.lanneto.doctor.utils.finishAllActivity
import com.lanneto.doctor.utils.NavigitionUtils
import com.google.gson.Gson

abstract class BaseActivity : AppCompatActivity() {
    companion object{
        var baseActivity: BaseActivity? = null
    }
    lateinit var dialog: AlertDialog
    var loadingDialog:AlertDialog? = null
    lateinit var gson:Gson
    var mShowContent = ""
    var bottomNavHeight = 0
    /**
     * Created with no Looper argument, so it handles messages on the thread that built the
     * activity, normally the main thread.
     */
    val handlerBase:Handler = object :Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1){
                logoutLoginPage()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseActivity = this
        // The bottom margin is added only when a navigation bar is detected and dealBottom returns
        // false. The cast requires the content frame's parent to use LinearLayout params.
        if (NavigitionUtils.checkDeviceHasNavigationBar(this)) {
            bottomNavHeight = NavigitionUtils.getNavigationBarHeight(this)
            val needEnd = dealBottom()
            if (!needEnd){
                window.decorView.findViewById<FrameLayout>(android.R.id.content).apply {
                    (layoutParams as LinearLayout.LayoutParams).setMargins(0,0,0,bottomNavHeight)
                }
            }
        }
    }

    /**
     * Subclasses return true to skip the automatic bottom margin and handle the navigation-bar
     * height themselves.
     */
    open fun dealBottom(): Boolean {
        return false
    }

    fun initGson(){
        gson = Gson()
    }

    fun showLoading(){
        try {
            // Any earlier dialog is dismissed first, because the field keeps only the newest one.
            if (loadingDialog != null) loadingDialog!!.dismiss()
            val view = LayoutInflater.from(this).inflate(R.layout.loading, null, false)
            loadingDialog = AlertDialog.Builder(this).setView(view).create().apply {
                if (isShowing) dismiss()
                show()
                setCancelable(false)
                val window = window!!
                window.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }catch (e: Exception){
            LogUtils.e(e.toString())
        }
    }

    fun dismissLoading(){
        loadingDialog?.apply {
            if (isShowing) dismiss()
        }
    }

    private fun logoutLoginPage() {
        SPUtils.getInstance().put("token","")
        SPUtils.getInstance().put("autoLogin",false)
        SPUtils.getInstance().put("baseInfoJson","")
        this.apply {
            // The intent is built from the companion's latest activity, which need not be this
            // one.
            Intent(baseActivity!!,LoginActivity::class.java).apply {
                putExtra(LoginActivity.differentPlacesLogin,true)
                putExtra(LoginActivity.differentPlacesLoginTips,mShowContent)
                startActivity(this)
            }
            finishAllActivity()
        }
    }

    fun showLogoutDialog(showContent: String){
        // Nothing happens until some BaseActivity has run onCreate.
        if (baseActivity == null) return
        mShowContent = showContent
        // The logout runs later on the handler's thread, so mShowContent is read when the message
        // is handled.
        handlerBase.apply {
            sendEmptyMessage(1)
        }
    }

}
