/*
 * Shows the doctor's profile from the shared baseInfoBean, refreshing the views on every resume.
 * If the bean is still null, nothing is filled and the layout keeps its defaults. The avatar is
 * loaded with Glide, using ic_doctor as the placeholder while it loads. dealStatus pushes the
 * whole root below the status bar and makes the back image close the screen.
 */
package com.lanneto.doctor.ui.act

import android.os.Bundle
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.baseInfoBean
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_person_home.*

class PersonHomeActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_home)
        dealStatus()
        personHomeRoot.setOnClickListener {
            //抢拦截事件
        }
    }

    override fun onResume() {
        super.onResume()
        showData()
    }

    private fun showData() {
        // A null bean ends the method before Glide or any text view is touched. The next onResume
        // tries again.
        if (baseInfoBean==null)return
        Glide.with(this)
            .load(baseInfoBean?.data?.headimg.toString())
            .placeholder(R.mipmap.ic_doctor)
            .into(ic_home_doctor)
        doctorNameText.text = baseInfoBean?.data?.name.toString()
        doctorZhiWei.text = baseInfoBean?.data?.zhicheng.toString()

        doctorYiYuan.text = baseInfoBean?.data?.yiyuan.toString()

        zhuanZhi.text = baseInfoBean?.data?.shanchang.toString()

        jianjie.text = baseInfoBean?.data?.desc.toString()


    }

    private fun dealStatus() {
        // Top padding equal to the status-bar height keeps the content from drawing under the
        // status bar.
        personHomeRoot.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        backImage.setOnClickListener {
            finish()
        }
    }
}
