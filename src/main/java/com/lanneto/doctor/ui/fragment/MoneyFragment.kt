/*
 * Shows the MyShouYiBean totals on a background sized from the screen width, and links to the
 * ShouYiDetail, TiXianDetail and TiXian screens. getShouYi shows the loading indicator, asks
 * RequestManager for the data and hides the indicator on either outcome. Only a success fills the
 * four number views and the tip through showData, and only while the view still exists.
 * refreshData repeats the same request on demand.
 */
package com.lanneto.doctor.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.lanneto.doctor.BaseFragment
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.MyShouYiBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.ui.act.ShouYiDetailActivity
import com.lanneto.doctor.ui.act.TiXianActivity
import com.lanneto.doctor.ui.act.TiXianDetailActivity

class MoneyFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       return inflater.inflate(R.layout.fragment_money, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // make the background as tall as the screen width minus a 15dp margin on each side
        val layoutParams = requireView().findViewById<View>(R.id.contentBackground).layoutParams
        // On a 1080px-wide screen at density 3, 15dp is 45px, so the height becomes 1080 - 90 =
        // 990px.
        val dp2px = ConvertUtils.dp2px(15f)
        val width = ScreenUtils.getScreenWidth()
        layoutParams.height = width - 2*dp2px
        // Assigning the params back is what makes the view take the new height.
        requireView().findViewById<View>(R.id.contentBackground).layoutParams = layoutParams

        requireView().findViewById<TextView>(R.id.shouYiDetail).setOnClickListener {
            startActivity(Intent(mBaseContext,ShouYiDetailActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.tiXianDetail).setOnClickListener {
            startActivity(Intent(mBaseContext,TiXianDetailActivity::class.java))
        }
        requireView().findViewById<Button>(R.id.tixianButton).setOnClickListener {
            // TiXianActivity is started through its forward helper, while the other two links
            // build their Intent here.
            TiXianActivity.forward(mBaseContext)
        }
        getShouYi()
    }

    fun refreshData(){
        getShouYi()
    }

    private fun getShouYi(){
        showLoading()
        RequestManager.getShouYi(object : RequestManager.RequestManagerCallback<MyShouYiBean> {
            // A failure only hides the loader. Numbers already on screen stay as they were, and
            // nothing here adds a message beyond the super call.
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
            }

            override fun requestSuccess(t: MyShouYiBean) {
                super.requestSuccess(t)
                dismissLoading()
                // After the user has left the screen its view is gone and there is nothing to show.
                if (view != null) showData(t)
            }

        })
    }

    /**
     * Expects data to be non-null. Each number is shown through toString, and
     * min_withdrawal_amount is placed between the fixed parts of the tip sentence.
     */
    private fun showData(myShouYiBean: MyShouYiBean) {
        requireView().findViewById<TextView>(R.id.daiTiXian).text = myShouYiBean.data.wait_cash.toString()
        requireView().findViewById<TextView>(R.id.oneNumber).text = myShouYiBean.data.incode_month_total.toString()
        requireView().findViewById<TextView>(R.id.twoNumber).text = myShouYiBean.data.incode_total.toString()
        requireView().findViewById<TextView>(R.id.threeNumber).text = myShouYiBean.data.cash_out.toString()
        requireView().findViewById<TextView>(R.id.tipsText).text = "温馨提示：待提现收益满"+myShouYiBean.data.min_withdrawal_amount+"元方可进行提现"
    }

}
