/*
 * Shows one text document loaded from the server, chosen by the string in the "type" extra that
 * forward puts on the intent. onCreate first stretches the top bar below the status bar, then
 * reads the type. A type equal to law calls getLaw, and any other type goes to getHtmlText. In
 * both callbacks, a response counts as success only with code 200 and non-null data, and any other
 * response goes to requestFailure, which toasts the message. getHtmlText shows a title and
 * content, while getLaw shows content only.
 */
package com.lanneto.doctor.ui.act

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View

import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.LawBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import kotlinx.android.synthetic.main.activity_show_law.*

class ShowLawActivity : BaseActivity() {
    companion object {
        const val yinsiZhengce = "service"
        const val userXieYi = "agreement"
        const val comment_answer = "comment_answer"
        const val type = "type"
        const val serviceInstruction = "service_instruction"
        const val withdrawal = "cashout"
        const val aboutUs = "about"
        const val law="3"
        const val log_off= "log_off"

        fun forward(context: Context, typeV: String) {
            val intent = Intent(context, ShowLawActivity::class.java)
            intent.putExtra(type, typeV)
            context.startActivity(intent)
        }
    }
    // Default value, replaced in onCreate by the intent extra before either request runs.
    private var typeValue = userXieYi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_law)
        dealStatus()
        typeValue = intent.getStringExtra(type)
        if (typeValue== law)
            getLaw()
        else
            getHtmlText()
    }

    private fun dealStatus() {
        // Adds the status bar height to the bar's height and uses the same amount as top padding,
        // so the bar's own content keeps its size and sits just below the status bar.
        topBar.layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this)
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
        leftImage.visibility = View.VISIBLE
        // The title stays hidden until getHtmlText succeeds and fills it, and the getLaw path
        // never shows it.
        centerText.visibility = View.GONE
        leftImage.setOnClickListener { finish() }
    }


    private fun getHtmlText() {
        RequestManager.getHtmlText(typeValue, object :RequestManager.RequestManagerCallback<LawBean>{
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg)
            }

            override fun requestSuccess(t: LawBean) {
                super.requestSuccess(t)
                if (t.code==200&&t.data!=null){
                    centerText.text="${t.data!!.title}"
                    centerText.visibility=View.VISIBLE
                    // The content is HTML markup, rendered as styled text rather than shown raw.
                    textView.text=Html.fromHtml("${t.data!!.content}")
                }else{
                    // A reply that is not 200, or that has no data, is handled like a network
                    // failure, so the user sees the server's msg as a toast.
                    requestFailure(t.msg)
                }
            }
        })
    }

    private fun getLaw() {
        RequestManager.getLaw(object :RequestManager.RequestManagerCallback<LawBean>{
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg)
            }

            override fun requestSuccess(t: LawBean) {
                super.requestSuccess(t)
                if (t.code==200&&t.data!=null){
                    // Renders the falvshengming field of the response when the type is law.
                    textView.text= if (typeValue== law)
                        Html.fromHtml("${t.data!!.falvshengming}") else Html.fromHtml("${t.data!!.yisitiaokuan}")
                }else{
                    requestFailure(t.msg)
                }
            }
        })
    }
}
