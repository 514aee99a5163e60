/*
 * Runs a withdrawal screen: it loads the balance, bound account and minimum amount, keeps the
 * submit button enabled only when the input meets those rules, and submits in two steps. On every
 * resume getTiXianInfo refreshes the data into tiXianBean and cardInfoComplete, while the amount
 * watcher sets moneyInfoComplete. dealButton combines both flags and the stored minimum. Pressing
 * the button first fetches a fee breakdown into a dialog, and only that dialog's confirm button
 * calls doTiXian, which closes the screen on success.
 */
package com.lanneto.doctor.ui.act

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.TiXianBean
import com.lanneto.doctor.bean.TiXianFinalInfoBean
import com.lanneto.doctor.bean.TiXianInfoBean
import com.lanneto.doctor.custome_interface.BuguTextWatcher
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils

import kotlinx.android.synthetic.main.activity_ti_xian.*
import kotlinx.android.synthetic.main.dialog_tixian_view.view.*

import org.json.JSONObject

class TiXianActivity : BaseActivity() {
    /**
     * True while the amount field holds at least one character. Whether the text is a valid number
     * is checked later in dealButton.
     */
    var moneyInfoComplete = false
    /**
     * True only after the last info load returned a non-empty bankInfo.
     */
    var cardInfoComplete = false
    /**
     * Latest info response. It stays null until the first load succeeds, so dealButton treats the
     * minimum as 0 until then.
     */
    var tiXianBean: TiXianInfoBean? = null

    companion object {
        fun forward(context: Context) {
            context.startActivity(Intent(context, TiXianActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ti_xian)
        // Sets up the top bar before any click listeners are attached.
        dealStatus()
        // The activity button never submits directly; it only asks for the fee breakdown.
        okButton.setOnClickListener {
            getTiXianFinalInfo()
        }
        // Each edit re-evaluates the button, so clearing the field disables it at once.
        moneyEd.addTextChangedListener(object : BuguTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if(s == null || s.length == 0) {
                    moneyInfoComplete = false
                    dealButton()
                } else {
                    moneyInfoComplete = true
                    dealButton()
                }
            }
        })
    }

    /**
     * Sends the typed amount as a JSON body and shows the returned fees in a non-cancelable
     * dialog. On failure it only shows the server message in a toast.
     */
    private fun getTiXianFinalInfo() {
        val jsonObject = JSONObject()
        jsonObject.put("amount", moneyEd.text.toString())
        RequestManager.getTiXianFinalInfo(jsonObject.toString(), object : RequestManager.RequestManagerCallback<TiXianFinalInfoBean>{
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg)
            }
            override fun requestSuccess(t: TiXianFinalInfoBean) {
                super.requestSuccess(t)
                // Inflated without a parent, so the dialog's own window hosts this view.
                val inflate = LayoutInflater.from(this@TiXianActivity).inflate(R.layout.dialog_tixian_view, null, false)
                inflate.tiXianMoney.setText(moneyEd.text)
                inflate.shouXuFeiText.setText("平台手续费"+t.data.settings.pay_fee)
                inflate.shouXuFeiNum.setText(t.data.pay_amount.toString())
                inflate.fuwuFeiText.setText("平台服务费"+t.data.settings.platform_fee)
                inflate.fuwuFeiNum.setText(t.data.platform_amount.toString())
                inflate.finalNum.setText(t.data.received_amount.toString())

                val builder = AlertDialog.Builder(this@TiXianActivity)
                builder.setView(inflate)
                dialog = builder.create()
                dialog.show()
                dialog.setCancelable(false)

                // These locals come from the dialog layout and shadow the activity's okButton
                // inside this callback.
                val okButton = inflate.okButton
                val cancelButton = inflate.cancelButton
                val dialogClose = inflate.dialogClose
                okButton.setOnClickListener {
                    // Re-reads moneyEd, so it submits whatever the field holds when confirm is
                    // pressed.
                    doTiXian()
                }
                cancelButton.setOnClickListener {
                    dialog?.dismiss()
                }
                dialogClose.setOnClickListener {
                    dialog?.dismiss()
                }
            }
        })

    }

    /**
     * Posts the final withdrawal for the typed amount. The loading indicator is dismissed on both
     * outcomes before the toast.
     */
    private fun doTiXian() {
        showLoading()
        val jsonObject = JSONObject()
        jsonObject.put("amount", moneyEd.text.toString())
        RequestManager.doTiXian(jsonObject.toString(), object : RequestManager.RequestManagerCallback<TiXianBean>{
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                BuguToastUtils.showShort(errorMsg)
            }
            override fun requestSuccess(t: TiXianBean) {
                super.requestSuccess(t)
                dismissLoading()
                BuguToastUtils.showShort(t.msg.toString())
                // Closes the screen after a successful withdrawal; the open dialog is not
                // dismissed here first.
                finish()
            }
        })
    }

    /**
     * Reloading on each resume updates the card state after returning from BindCardActivity.
     */
    override fun onResume() {
        super.onResume()
        getTiXianInfo()
    }

    private fun getTiXianInfo(){
        showLoading()
        // A failure leaves tiXianBean and cardInfoComplete as they were, so the button state does
        // not change.
        RequestManager.getTiXianInfo(object : RequestManager.RequestManagerCallback<TiXianInfoBean>{
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                BuguToastUtils.showShort("获取信息失败，请重试！")
            }
            override fun requestSuccess(t: TiXianInfoBean) {
                super.requestSuccess(t)
                tiXianBean = t
                dismissLoading()
                balanceText.setText("本次最多可申请 "+t.data.balance+" 元")
                // Empty or null bankInfo means no account is bound, so withdrawal stays blocked
                // through cardInfoComplete.
                if(TextUtils.isEmpty(t.data.bankInfo)) {
                    cardInfo.setText("暂无收款账户")
                    cardInfo.setTextColor(this@TiXianActivity.getResources().getColor(R.color.c_9FA8B0))
                    bindCard.setText("立即绑定")
                    cardInfoComplete = false
                    dealButton()
                } else {
                    cardInfo.setText(t.data.bankInfo.toString())
                    cardInfo.setTextColor(this@TiXianActivity.getResources().getColor(R.color.c_2C3033))
                    bindCard.setText("更改收款账户信息")
                    cardInfoComplete = true
                    dealButton()
                }
                // Listeners are set again on each successful load, so they capture the latest
                // response t.
                bindCard.setOnClickListener {
                    this@TiXianActivity.startActivity(Intent(this@TiXianActivity,BindCardActivity::class.java))
                }
                allMoney.setOnClickListener {
                    // Setting the text also fires the watcher, which sets moneyInfoComplete before
                    // dealButton runs.
                    moneyEd.setText(t.data.balance.toString())
                    dealButton()
                }
                // The clickable span runs from the opening bracket character to just past the
                // closing one, because the end index is exclusive. For example, brackets at 30 and
                // 35 give a span over 30..36.
                val s = "温馨提示：\n" + "待提现收益满" + t.data.settings.min_withdrawal_amount+"元方可进行提现，详见《提现规则》"
                val ss = SpannableString(s)
                ss.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        ShowLawActivity.forward(this@TiXianActivity, "cashout")
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.setColor(resources.getColor(R.color.c_E78626))
                    }
                }, s.indexOf("《"), s.indexOf("》") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                tipsText.setText(ss)
                // Without a link movement method the ClickableSpan would not receive taps.
                tipsText.movementMethod = LinkMovementMethod.getInstance()
            }
        })
    }

    /**
     * The button is enabled only if a card is bound, the field is non-empty and the parsed amount
     * is at least the minimum. For example, a minimum of 100 with "50" typed stays disabled.
     * Non-numeric text such as "abc" parses to 0.0, so it passes only when the minimum is 0.
     */
    private fun dealButton() {
        var money = 0.0
        if (null != moneyEd.text && moneyEd.text.length != 0) {
            money = moneyEd.text.toString().toDoubleOrNull() ?: 0.0
        }

        // Falls back to 0 when the minimum amount is missing or not a number
        var minWithdrawalAmount = try{
            tiXianBean?.data?.settings?.min_withdrawal_amount?.toInt()!!
        }catch (e:Exception){
            0
        }

        if(cardInfoComplete && moneyInfoComplete && money >= minWithdrawalAmount){
            okButton.setEnabled(true)
            okButton.setBackground(resources.getDrawable(R.drawable.corners_199ae4_2))
        } else {
            okButton.setBackground(resources.getDrawable(R.drawable.corners_a2ddff))
            okButton.setEnabled(false)
        }
    }

    private fun dealStatus() {
        // The bar grows by the status bar height and pads its content down by the same amount, so
        // its content sits below the status bar.
        topBar.layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this)
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)

        centerText.text = "提现"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        leftImage.setOnClickListener { finish() }
    }
}
