/*
 * Text editor with three modes chosen by the "type" extra. In the default mode it posts an answer
 * to a question. In mode 2 it returns the text to the caller without any request. In mode 3 it
 * updates an existing answer. writeAnswer checks the input, guards against double submits with
 * canCommit, and sends the request for the chosen mode. Answer drafts are kept in SPUtils under
 * "qa_" plus the contentId extra: onPause writes them and onCreate reads them back. After a
 * successful answer the draft is blanked and isSavContent stops onPause from writing it again.
 */
package com.lanneto.doctor.ui.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.TiXianFinalInfoBean
import com.lanneto.doctor.bean.WriteAnswerBean
import com.lanneto.doctor.custome_interface.BuguTextWatcher
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.ui.fragment.WorkBenchFragment
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.EditTextUtils
import kotlinx.android.synthetic.main.activity_write_answer.*
import org.json.JSONObject

/**
 * 描述：填写回答
 */
class WriteAnswerActivity : BaseActivity() {

    /**
     * Set to false only after a successful answer. The onPause that follows finish() then leaves
     * the blanked draft alone instead of saving the answered text again.
     */
    private var isSavContent = true
    /**
     * Blocks a second submit while one is running; every early return in writeAnswer and the
     * callbacks of both requests set it back.
     */
    private var canCommit = true

    /**
     * Intent extra keys, plus the three values the "type" extra can take. When "type" is absent,
     * writeAnswer treats it as answerQA.
     */
    companion object {
        const val type = "type"
        const val answerQaType = "answerQaType"
        const val qId = "qId"
        const val answerId = "answerId"
        const val content = "content"
        const val answerQA = 1 //回答问题
        const val jianJieOrShanChangBean = 2 //简介或者擅长
        const val updateQuestion = 3 //更新问题
        const val contentId = "contentId" //qa id
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_answer)
        closeImage.setOnClickListener { finish() }
        commitButton.setOnClickListener { writeAnswer() }
        writeAnswerContent.addTextChangedListener(object : BuguTextWatcher() {

            override fun afterTextChanged(s: Editable?) {
                // The count is String.length, so it counts UTF-16 units of the current text.
                wordLength.setText("${s?.toString()?.length} 字")
            }
        })
        val contentStr = intent.getStringExtra(content)
        // Besides null and empty, the literal text "null" is ignored, so that string is never
        // shown as content.
        if (contentStr != null && contentStr.length > 0 && contentStr != "null") {
            writeAnswerContent.setText(contentStr)
            writeAnswerContent.setSelection(writeAnswerContent.length())
        }
        // Only when answering a question (contentId given), a draft saved under "qa_" plus
        // contentId is loaded after the passed content, so the draft replaces it.
        if (intent.hasExtra(contentId)) {
            val draft = SPUtils.getInstance().getString("qa_" + intent.getStringExtra(contentId), null)
            if (draft != null) {
                writeAnswerContent.setText(draft)
                writeAnswerContent.setSelection(writeAnswerContent.length())
            }
        }
        EditTextUtils().disableCopyAndPaste(writeAnswerContent)
    }

    /**
     * 更新问题
     */
    private fun updateQuestion() {
        // Sends q_id, answer_id and the text. On success it returns RESULT_OK with no data, so the
        // caller learns only that the update went through.
        val jsonObject = JSONObject()
        jsonObject.put("q_id", intent.getStringExtra(qId).toString())
        jsonObject.put("answer_id", intent.getStringExtra(answerId).toString())
        jsonObject.put("content", writeAnswerContent.text.toString())
        RequestManager.updateQuestion(jsonObject.toString(), object : RequestManager.RequestManagerCallback<TiXianFinalInfoBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg)
                resetCommit()
            }

            override fun requestSuccess(t: TiXianFinalInfoBean) {
                super.requestSuccess(t)
                setResult(Activity.RESULT_OK)
                finish()
                resetCommit()
            }
        })
    }

    /**
     * Re-opens the canCommit guard; every path in writeAnswer that ends without a pending request
     * calls it.
     */
    fun resetCommit() {
        canCommit = true
    }

    /**
     * 回答问题
     */
    fun writeAnswer() {
        // A tap that arrives while a request is pending is ignored, and the guard is closed before
        // any check so two quick taps cannot both pass.
        if (!canCommit)
            return
        canCommit = false
        if (TextUtils.isEmpty(writeAnswerContent.text.toString())) {
            BuguToastUtils.showShort("请先输入内容")
            resetCommit()
            return
        }
        // Mode is checked after the empty-text test but before the length rules, so update and
        // intro modes need only non-empty text.
        if (intent.getIntExtra(type, answerQA) == updateQuestion) {
            updateQuestion()
            return
        }
        if (intent.getIntExtra(type, answerQA) == jianJieOrShanChangBean) {
            resetCommit()
            // This local intent hides the activity's own. The text goes back to the caller under
            // "content" and nothing is sent to the server.
            val intent = Intent()
            intent.putExtra("content", writeAnswerContent.text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }
        // answerQaType 1 needs WorkBenchFragment.answerMinLen characters; any other value needs 2.
        // For example, "好" (length 1) is rejected under type 2, while "好的" passes.
        if (intent.getIntExtra(answerQaType, 1) == 1) {
            if (writeAnswerContent.text.toString().length < WorkBenchFragment.answerMinLen) {
                BuguToastUtils.showShort("最少 " + WorkBenchFragment.answerMinLen + " 个字才可以回答哦")
                resetCommit()
                return
            }
        } else {
            if (writeAnswerContent.text.toString().length < 2) {
                BuguToastUtils.showShort("最少 " + 2 + " 个字才可以回答哦")
                resetCommit()
                return
            }
        }
        val jsonObject = JSONObject()
        jsonObject.put("q_id", intent.getStringExtra(contentId).toString())
        jsonObject.put("content", writeAnswerContent.text.toString())
        // The same answerQaType that chose the length rule is also sent to the server as "type".
        jsonObject.put("type", intent.getIntExtra(answerQaType, 1))
        RequestManager.writeAnswer(jsonObject.toString(), object : RequestManager.RequestManagerCallback<WriteAnswerBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg)
                resetCommit()
            }

            override fun requestSuccess(t: WriteAnswerBean) {
                super.requestSuccess(t)
                if (t.code == 200) {
                    isSavContent = false
                    // This line runs before the local intent below is declared, so it still reads
                    // contentId from the activity's intent and blanks that question's draft.
                    SPUtils.getInstance().put("qa_" + intent.getStringExtra(contentId), "")
                    BuguToastUtils.showShort("回答成功")
                    val intent = Intent()
                    intent.putExtra("result", writeAnswerContent.text.toString())
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else {
                    // A non-200 reply reuses requestFailure, which shows the message and reopens
                    // the guard. The resetCommit call after this branch then runs a second time,
                    // which has no further effect.
                    requestFailure(t.msg.toString())
                }
                resetCommit()
            }
        })
    }

    override fun onPause() {
        super.onPause()
        val write = writeAnswerContent.text.toString()
        // Runs on every pause, including the one after finish(), and saves under "qa_" plus
        // contentId in every mode.
        if (write != null && isSavContent)
            SPUtils.getInstance().put("qa_" + intent.getStringExtra(contentId), write)
    }
}
