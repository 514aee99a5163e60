/*
 * Process-wide Application that stores itself in the companion and tracks each live activity
 * through lifecycle callbacks. Push and crash reporting start only once the stored privacy flag is
 * true. When an activity stops while the app is not in the foreground on a Xiaomi device, the
 * badge is refreshed with the stored nonzero count. openMainPageSecondCondition reads the tracked
 * list.
 */
package com.lanneto.doctor

import android.app.Activity
import android.os.Build
import android.os.Bundle

import androidx.multidex.MultiDexApplication

import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.utils.BadgeUtils
import com.lanneto.doctor.utils.DevicesUtils
import com.tencent.bugly.crashreport.CrashReport

class BuguApplication: MultiDexApplication() {
    /**
     * Activities are added on create and removed on destroy, so the list holds them in creation
     * order.
     */
    val activitys = mutableListOf<Activity>()
    companion object{
        lateinit var context:BuguApplication
    }
    override fun onCreate() {
        super.onCreate()
        // This must be set before initThird, because initThird passes context to the push calls.
        context = this
        initToast()
        initThird()
        registerActivityLifecycleCallbacks(object: ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                LogUtils.e("name:${activity.componentName.className}")
                activitys.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activitys.remove(activity)
            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            // All three checks must pass: the manufacturer is Xiaomi (ignoring case), the app is
            // in the background, and the badge count is not 0.
            override fun onActivityStopped(activity: Activity) {
                if (Build.MANUFACTURER.equals("Xiaomi",true)
                    && !DevicesUtils.isForeground()
                    && BadgeUtils.xiaoMiNumber != 0)
                    BadgeUtils.updateBadge(context, BadgeUtils.xiaoMiNumber)
            }
        })
    }

    fun initThird() {
        // A missing flag reads as false, so nothing starts before consent. The method is public
        // and can be called again once the flag is set.
        if (!SPUtils.getInstance().getBoolean("agreeYinSi")) return
        // 不使用智能推送
        JPushInterface.setSmartPushEnable(context,false)
        // 不使用自启动
        JCollectionAuth.enableAutoWakeup(context,false)
        // 开启调试模式
        JPushInterface.setDebugMode(true)
        // 初始化极光推送
        JPushInterface.init(this)
        JPushInterface.setChannel(this,"doctorChannel")
        LogUtils.e("packageName:${this.packageName},pushId:${JPushInterface.getRegistrationID(this)}")
        // bugly
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
    }

    fun openMainPageSecondCondition(): Boolean{
        // True only while exactly one activity is alive. For example, a lone launch screen gives
        // true and a second open screen gives false.
        return context.activitys.size == 1
    }

    private fun initToast() {
    }
}
