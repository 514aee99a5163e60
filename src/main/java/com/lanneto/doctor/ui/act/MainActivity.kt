/*
 * Hosts the app's three main pages (workbench, money, mine) in a ViewPager with a matching bottom
 * bar of three checkable tabs. A tab click sets selectIndex and moves the pager. The pager's
 * page-change listener then refreshes that page's fragment and re-checks the bottom tabs, so
 * selectIndex, the tab list and the fragment list must keep the same 0..2 order. onResume and
 * onNewIntent also refresh pages, and a notification-permission dialog is shown at creation when
 * notifications are off.
 */
package com.lanneto.doctor.ui.act

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPluginPlatformInterface
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.blankj.utilcode.util.ConvertUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.BaseFragment
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.BuguOnPageChangeListener
import com.lanneto.doctor.ui.fragment.MineFragment
import com.lanneto.doctor.ui.fragment.MoneyFragment
import com.lanneto.doctor.ui.fragment.WorkBenchFragment
import com.lanneto.doctor.utils.NotificationUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.openNotificationSetting
import com.lanneto.doctor.view.CheckLinearLayout
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    private lateinit var fragments: List<Fragment>
    private var selectIndex = 0
    // Set at the end of onCreate so the first onResume after creation skips its refresh; onResume
    // clears it again.
    private var firstIntoPage = false

    private lateinit var bottomLinearList: List<CheckLinearLayout>
    private lateinit var workBenchFragment: WorkBenchFragment
    private lateinit var moneyFragment: MoneyFragment
    private lateinit var mineFragment: MineFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        jPluginPlatformInterface = JPluginPlatformInterface(this)

        // When the base class reports a nonzero bottomNavHeight, the bottom bar grows by that
        // amount on top of its layout height.
        if (bottomNavHeight != 0) {
            mainBottomNavigationView.layoutParams.height =
                mainBottomNavigationView.layoutParams.height + bottomNavHeight
        }

        // Index order here must match the fragments list and the click indices, because
        // updateBottomStatus checks the tab whose index equals selectIndex.
        bottomLinearList = mutableListOf(homeLinear, kepuLinear, mineLinear)

        initGson()
        // Must run before the adapter is set, since the adapter reads fragments for every page.
        initFragment()
        homeLinear.setOnClickListener {
            selectIndex = 0
            mainViewPager.setCurrentItem(selectIndex, false)
        }
        kepuLinear.setOnClickListener {
            selectIndex = 1
            mainViewPager.setCurrentItem(selectIndex, false)
        }
        mineLinear.setOnClickListener {
            selectIndex = 2
            mainViewPager.setCurrentItem(selectIndex, false)
        }
        mainViewPager.adapter = MainViewPagerAdapter(supportFragmentManager)

        StatusBarUtils.setTextDark(this, true)
        // Bottom tabs are only re-checked here, so a tab click updates them only through the pager
        // reporting a page change.
        mainViewPager.addOnPageChangeListener(object : BuguOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectIndex = position
                when (position) {
                    0 -> {
                        workBenchFragment.refreshData()
                    }
                    1 -> {
                        moneyFragment.refreshData()
                    }
                    else -> {
                        mineFragment.refreshData()
                    }
                }
                updateBottomStatus()
            }
        })

        if (!NotificationUtils.isNotificationEnabled(this)) {
            showNotificationHintDialog()
        }

        firstIntoPage = true

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The extra defaults to 0, so pageIndex is null only when the intent itself is null.
        val pageIndex = intent?.getIntExtra(pageIndexKey, 0)
        // Only index 2 switches pages; any other value, e.g. forward(context, 1), leaves the
        // current page and just refreshes the mine fragment.
        if (pageIndex != null && pageIndex == 2) {
            selectIndex = 2
            mainViewPager.currentItem = pageIndex
        } else {
            mineFragment.refreshData()
        }
    }

    override fun onResume() {
        super.onResume()
        // Later resumes refresh the workbench only while page 0 is shown; the first resume after
        // onCreate is skipped via firstIntoPage.
        if (selectIndex == 0 && !firstIntoPage) {
            workBenchFragment.refreshData()
        }
        if (firstIntoPage) {
            firstIntoPage = false
        }
    }

    private fun updateBottomStatus() {
        bottomLinearList.forEachIndexed { index, view ->
            view.setChecked(selectIndex == index)
        }
    }

    // Created in onCreate and forwarded the activity's start and stop events; nullable, so these
    // calls are skipped until it exists.
    private var jPluginPlatformInterface: JPluginPlatformInterface? = null
    override fun onStart() {
        super.onStart()
        jPluginPlatformInterface?.onStart(this)
    }

    override fun onStop() {
        super.onStop()
        jPluginPlatformInterface?.onStop(this)
    }


    private fun showNotificationHintDialog() {

        val dialog = MaterialDialog(this)
        dialog.cornerRadius(ConvertUtils.dp2px(5f).toFloat())
        // The dialog ignores outside touches and back, so only the two buttons close it.
        dialog.cancelOnTouchOutside(false)
        dialog.cancelable(false)
        // Inflation uses the shared static base activity, which must be non-null here or the !!
        // throws.
        val parent = BaseActivity.baseActivity!!
        val layoutView =
            LayoutInflater.from(parent).inflate(R.layout.dialog_notification, null, false)
        layoutView.findViewById<TextView>(R.id.rightTV).setOnClickListener {
            dialog.dismiss()
            openNotificationSetting()
        }
        layoutView.findViewById<TextView>(R.id.cancelTV).setOnClickListener {
            dialog.dismiss()
        }

        // On this manufacturer's devices the message is replaced with text that spells out a
        // device-specific settings path.
        if (Build.MANUFACTURER.equals("vivo", true)) {
            layoutView.findViewById<TextView>(R.id.dialogContent).text =
                "打开通知权限，及时接收订单消息\n路径：布谷医生版 - 普通 - 允许通知"
        }
        dialog.customView(view = layoutView)
        dialog.show()
    }

    private fun initFragment() {
        // After a recreation the fragment manager keeps the pages it restored under the adapter's
        // tags, and the adapter shows those again, so those instances are the ones refreshed.
        val tag = "android:switcher:${R.id.mainViewPager}:"
        // A tagged fragment of the wrong type, or no fragment under the tag, falls back to a new
        // instance.
        workBenchFragment = supportFragmentManager.findFragmentByTag(tag + 0) as? WorkBenchFragment ?: WorkBenchFragment()
        moneyFragment = supportFragmentManager.findFragmentByTag(tag + 1) as? MoneyFragment ?: MoneyFragment()
        mineFragment = supportFragmentManager.findFragmentByTag(tag + 2) as? MineFragment ?: MineFragment()

        fragments = listOf<BaseFragment>(
            workBenchFragment,
            moneyFragment,
            mineFragment
        )
    }

    // Overrides the base class hook to return true; its effect is decided in BaseActivity.
    override fun dealBottom(): Boolean {
        return true
    }

    companion object {
        private const val pageIndexKey = "pageIndexKey"
        /**
         * Puts pageIndex in the intent for onNewIntent to read; the default 0 there leads to a
         * mine-page refresh rather than a page switch.
         */
        fun forward(context: Context, pageIndex: Int = 0) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(pageIndexKey, pageIndex)
            context.startActivity(intent)
        }
    }

    inner class MainViewPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager) {

        /**
         * Returns the instances held by the activity, so the fragments the pager shows are the
         * same ones the listener refreshes.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }
}
