/*
 * Records a voice clip while a button is held, plays it back, takes a title and then publishes the
 * clip or edits an existing entry on the server. onCreate loads the duration limits from SPUtils,
 * sets up the top bar, checks permissions and attaches the title and press listeners. Recording
 * events from RecordUtils.recording keep fileDuration and recordingFile current. The submit branch
 * of onClick checks those values against the limits and uploads the file. The returned URL then
 * goes to commitVoiceMessage when no id extra was given, or to commitEditVoiceMessage when one
 * was.
 */
package com.lanneto.doctor.ui.act

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.component1
import androidx.core.util.component2
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.PublicVoiceMessageBean
import com.lanneto.doctor.bean.UploadBean
import com.lanneto.doctor.custome_interface.BuguTextWatcher
import com.lanneto.doctor.custome_interface.PermissionObserver
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.luyin.RecordUtils
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_public_voice_science.*
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat

class PublicVoiceScienceActivity : BaseActivity(), View.OnClickListener {
    companion object {
        /**
         * Keys for the duration limits in the SPUtils store, in seconds; onCreate uses any stored
         * value other than 0 in place of the defaults below.
         */
        const val AUDIO_MIN_TIME_KEY = "audioMinTimeKey"
        const val AUDIO_MAX_TIME_KEY = "audioMaxTimeKey"
        /**
         * Default limits in seconds; the hint shows the maximum as 180 / 60 = 3 minutes.
         */
        const val DEFAULT_MIN_TIME = 30
        const val DEFAULT_MAX_TIME = 180
        const val titleKey = "title"
        const val idKey = "id"
        /**
         * A non-empty title pre-fills the title field, and a non-empty id sends the final submit
         * to the edit request instead of the publish request.
         */
        fun forward(context: Context, titleStr: String = "", idStr: String = "") {
            val intent = Intent(context, PublicVoiceScienceActivity::class.java)
            intent.putExtra(titleKey, titleStr)
            intent.putExtra(idKey, idStr)
            context.startActivity(intent)
        }
    }

    /**
     * Length of the current recording in milliseconds, taken from RECORDING events. Submit
     * compares it with the second-based limits times 1000.
     */
    private var fileDuration: Long = 0
    /**
     * Set only by requestPermission; startRecording shows a toast and returns while this is false.
     */
    var haveLuYinNeedPermission = false
    private var isEdit = false
    private var recordingFile: File? = null
    private val titleMaxWordCount = 35
    /**
     * Formats millisecond values as minutes and seconds, for example 95000 gives "01:35"; there is
     * no hour field, so 3600000 would show "00:00".
     */
    private val simpleDateFormat = SimpleDateFormat("mm:ss")

    /**
     * 最小录音时长，默认 30 秒
     */
    private var minAudioTime: Int = DEFAULT_MIN_TIME

    /**
     * 最大录音时长，默认 180 秒
     */
    private var maxAudioTime: Int = DEFAULT_MAX_TIME
    /**
     * Cleared when an upload starts and set again on upload success or failure, so further submit
     * taps during the upload are ignored.
     */
    private var isCanUpload: Boolean = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public_voice_science)
        if (SPUtils.getInstance().getInt(AUDIO_MIN_TIME_KEY) != 0) {
            minAudioTime = SPUtils.getInstance().getInt(AUDIO_MIN_TIME_KEY)
        }
        if (SPUtils.getInstance().getInt(AUDIO_MAX_TIME_KEY) != 0) {
            maxAudioTime = SPUtils.getInstance().getInt(AUDIO_MAX_TIME_KEY)
        }
        // Integer division drops part of a minute: the default 180 shows as 3 minutes, but a
        // stored 150 would show as 2.
        luYinHint.text = "注：录音时长需大于${minAudioTime}秒，小于${maxAudioTime / 60}分钟"
        dealStatus()
        // startRecording reads the permission flag at press time, so a grant made from this dialog
        // takes effect on the next long press.
        requestPermission()
        titleWordLimit()
        recordingStartEndListener()
        // The escaped dollar sign passes the literal placeholder "${PROGRESS_CHANGE_TIME_MM_SS}"
        // to the seek bar instead of a Kotlin string template.
        seekBar.setIndicatorTextFormat("\${PROGRESS_CHANGE_TIME_MM_SS}")
        reRecording.setOnClickListener(this)
        voiceStatus.setOnClickListener(this)
        dialogOk.setOnClickListener(this)
    }


    /**
     * 按住说话，松开停止
     */
    private fun recordingStartEndListener() {
        // Lifting the finger always calls stopRecording, even if no recording started. Returning
        // false leaves the event unconsumed so that long-press detection still runs.
        startVoiceImage.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                //松开手指
                RecordUtils.stopRecording()
            }
            return@setOnTouchListener false
        }
        // Recording starts only after a long press, so a short tap does not record; returning
        // false leaves the long click unconsumed.
        startVoiceImage.setOnLongClickListener {
            startRecording()
            false
        }
    }

    /**
     * 限制标题
     */
    private fun titleWordLimit() {
        scienceTitleEditText.addTextChangedListener(object : BuguTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against the limit, for example "12 / 35".
                scienceTitleCount.text = "${s?.toString()?.length} / $titleMaxWordCount"
                // Text over 35 characters is cut to its first 35 and the cursor moves to the end.
                // setText runs this watcher again, which then sees 35 and stops.
                if (s?.toString()?.length!! > titleMaxWordCount) {
                    scienceTitleEditText.setText(s?.toString()?.substring(0, titleMaxWordCount))
                    scienceTitleEditText.setSelection(titleMaxWordCount)
                }
            }
        })
        // The watcher is already attached, so a pre-filled title longer than 35 characters is cut
        // as well.
        val titleExtra = intent.getStringExtra(titleKey)
        if (!TextUtils.isEmpty(titleExtra)) {
            isEdit = true
            scienceTitleEditText.setText(titleExtra)
            scienceTitle.requestFocus()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            //重新录制
            R.id.reRecording -> {
                // Re-recording deletes the old file and forgets its length, clears the seek bar and
                // shows the recording layout again.
                deleteRecordingFile()
                // With the duration at 0, submit fails the minimum-length check until a new
                // recording sets it again.
                fileDuration = 0
                seekBar.setProgress(0f)
                showRecordingUI()
            }
            //播放暂停
            R.id.voiceStatus -> {
               // While playing, a tap stops and pauses playback and restores the start icon.
               if (RecordUtils.isPlaying()) {
                   RecordUtils.stopPlay()
                   voiceStatus.setImageResource(R.mipmap.ic_start)
                   RecordUtils.pausePlay()
               } else {
                   voiceStatus.setImageResource(R.mipmap.ic_pause)
                   // Each emission is a (progress, duration) pair in milliseconds, and the view is
                   // updated only while playback is still running.
                   RecordUtils.play(500).subscribe { (progress, duration) ->
                       if (RecordUtils.isPlaying()){
                           LogUtils.e("progress:$progress,duration:$duration")
                           // The progress bar max is set from the duration on every emission, so
                           // the bar follows the clip being played.
                           recodingProgress.max = duration.toInt()
                           voiceDuration!!.text = simpleDateFormat.format(duration)
                           voiceProcess!!.text = simpleDateFormat.format(progress)
                           recodingProgress.progress = progress.toInt()
                           when {
                               (progress.toInt() >= duration.toInt() - 500) -> {
                                   voiceStatus.setImageResource(R.mipmap.ic_start)
                                   recodingProgress.progress = 0
                               }
                           }
                       }
                   }
               }
            }
            //提交
            R.id.dialogOk -> {
                if (!isCanUpload){
                    return
                }
                // Checks run in order: empty title, then too short, then too long. Only the first
                // failure shows a toast.
                if (TextUtils.isEmpty(scienceTitleEditText.text)) {
                    BuguToastUtils.showShort("请输入标题")
                    return
                }
                // For example, 29500 ms against the 30 s default is below 30000, so it is
                // rejected.
                if (fileDuration < minAudioTime * 1000) {
                    BuguToastUtils.showShort("录音小于 $minAudioTime 秒,请重新录制音频")
                    return
                }

                if (fileDuration > maxAudioTime * 1000) {
                    BuguToastUtils.showShort("录音大于 ${maxAudioTime / 60} 分钟,请重新录制音频")
                    return
                }
                // Set before the request starts so a double tap cannot send two uploads.
                isCanUpload = false
                showLoading()
                // Uploads the file stored by the last STOP or MAX_DURATION_REACHED event.
                RequestManager.uploadVoice(recordingFile!!, object : RequestManager.RequestManagerCallback<UploadBean> {
                    override fun requestFailure(errorMsg: String) {
                        super.requestFailure(errorMsg)
                        isCanUpload = true
                        dismissLoading()
                        LogUtils.e(errorMsg)
                        BuguToastUtils.showShort(errorMsg)
                    }

                    override fun requestSuccess(t: UploadBean) {
                        super.requestSuccess(t)
                        isCanUpload = true
                        LogUtils.e(t.data.url.toString())
                        // The id extra from forward decides between publishing a new entry and
                        // editing an existing one.
                        val idExtra: String? = intent.getStringExtra(idKey)
                        if (TextUtils.isEmpty(idExtra)) {
                            //发布
                            commitVoiceMessage(t.data.url.toString())
                        } else {
                            //编辑
                            commitEditVoiceMessage(t.data.url.toString(), idExtra!!)

                        }
                    }
                })
            }
        }
    }

    /**
     * 提交编辑的语音
     */
    private fun commitEditVoiceMessage(url: String, idStr: String) {
        // The edit payload sends the id, the title without trimming, an empty content field, an
        // mm:ss duration and the uploaded URL.
        val jsonObject = JSONObject()
        jsonObject.put("id", idStr)
        jsonObject.put("title", scienceTitleEditText.text)
        jsonObject.put("content", "")
        try {
            // If formatting throws, the duration is sent as "00:00" so the request still goes out.
            jsonObject.put("duration", simpleDateFormat.format(fileDuration))
        } catch (e: Exception) {
            jsonObject.put("duration", "00:00")
        }
        jsonObject.put("url", url)
        RequestManager.editVoiceMessage(jsonObject.toString(), object : RequestManager.RequestManagerCallback<PublicVoiceMessageBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg)
                dismissLoading()
            }

            override fun requestSuccess(t: PublicVoiceMessageBean) {
                super.requestSuccess(t)
                dismissLoading()
                commitSuccessToast()
            }
        })
    }

    private fun commitVoiceMessage(url: String) {
        val jsonObject = JSONObject()
        // Unlike the edit payload, the publish payload trims the title and has no id or content.
        jsonObject.put("title", scienceTitleEditText.text.toString().trim())
        jsonObject.put("url", url)
        try {
            jsonObject.put("duration", simpleDateFormat.format(fileDuration))
        } catch (e: Exception) {
            jsonObject.put("duration", "00:00")
        }
        RequestManager.commitVoiceMessage(jsonObject.toString(), object : RequestManager.RequestManagerCallback<PublicVoiceMessageBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg)
                dismissLoading()
            }

            override fun requestSuccess(t: PublicVoiceMessageBean) {
                super.requestSuccess(t)
                dismissLoading()
                commitSuccessToast()
            }
        })
    }

    private fun commitSuccessToast() {
        // Builds a success dialog that cannot be dismissed by cancelling. Both its close image and
        // its OK text dismiss it and finish the activity.
        val inflate = LayoutInflater.from(this@PublicVoiceScienceActivity).inflate(R.layout.dialog_voice_commit_success, null, false)
        val builder = AlertDialog.Builder(this@PublicVoiceScienceActivity)
        builder.setView(inflate)
        // Stores the dialog in the dialog property, which this class does not declare.
        dialog = builder.create()
        dialog.show()
        dialog.setCancelable(false)
        val dialogCloseImg: ImageView = inflate.findViewById(R.id.dialogClose)
        val dialogOkText: TextView = inflate.findViewById(R.id.dialogOk)
        dialogOkText.text = "好的"
        dialogCloseImg.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialogOkText.setOnClickListener {
            dialog.dismiss()
            finish()
        }
    }

    /**
     * 开始录音
     */
    @SuppressLint("CheckResult")
    private fun startRecording() {
        if (!haveLuYinNeedPermission) {
            BuguToastUtils.showShort("请到设置中开启读取手机存储权限和录音权限后重试")
            return
        }
        RecordUtils.setContext(this@PublicVoiceScienceActivity.application);
        // The maximum is passed in milliseconds, for example 180 * 1000 = 180000. Events are
        // observed on the main thread because the handlers change views.
        RecordUtils.recording(maxAudioTime * 1000).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    LogUtils.i("status:%s", it.status)
                    when (it.status) {
                        RecordUtils.RecordStatus.START -> {
                            LogUtils.e("开始录音")
                            startRecordingAnimation()
                        }
                        // A manual stop and reaching the maximum are handled the same way: the
                        // file is kept and the start layout is shown.
                        RecordUtils.RecordStatus.STOP, RecordUtils.RecordStatus.MAX_DURATION_REACHED -> {
                            LogUtils.e("音频文件路径：${it.audioFile?.path}")
                            recordingFile = File(it.audioFile?.path)
                            stopRecordingAnimation()
                        }
                        RecordUtils.RecordStatus.RECORDING -> {
                            LogUtils.e("录音时长：${it.duration}")
                            // The seek bar progress follows the elapsed milliseconds while
                            // recording.
                            fileDuration = it.duration
                            seekBar.setProgress(fileDuration.toFloat())
                        }
                    }

                }, { Timber.e(it) })
    }


    override fun onDestroy() {
        super.onDestroy()
        // Leaving the screen ends its recording and the playback with its progress updates.
        RecordUtils.stopRecording()
        RecordUtils.stopPlay()
        RecordUtils.pausePlay()
    }

    private fun requestPermission() {
        // Recording is enabled right away only when storage read, storage write and audio
        // permissions are all granted. Otherwise an explanation dialog is shown first.
        if (RxPermissions(this@PublicVoiceScienceActivity).isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                && RxPermissions(this@PublicVoiceScienceActivity).isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && RxPermissions(this@PublicVoiceScienceActivity).isGranted(Manifest.permission.RECORD_AUDIO)) {
            haveLuYinNeedPermission = true
        } else {
            val builder = AlertDialog.Builder(this@PublicVoiceScienceActivity)
            builder.setMessage("录音，存储相关权限仅用于当前的语音科普发布使用，请知晓！")
            // RxPermissions emits one Boolean that is true only when every requested permission is
            // granted, so a partial grant leaves the flag false.
            builder.setNegativeButton("确定") { _, _ ->
                RxPermissions(this@PublicVoiceScienceActivity)
                        .request(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO)
                        .subscribe(object : PermissionObserver<Boolean>() {
                            override fun onNext(t: Boolean?) {
                                haveLuYinNeedPermission = t!!
                                LogUtils.e("haveLuYinNeedPermission:$haveLuYinNeedPermission")
                            }

                        })
            }
            // Choosing this button leaves the flag false, and later long presses only show the
            // settings toast.
            builder.setPositiveButton("取消", null)
            builder.show()
        }
    }

    private fun dealStatus() {
        topBar.setBackgroundColor(Color.WHITE)
        // The bar grows by the status-bar height and is padded at the top by the same amount, so
        // its content sits below the status bar.
        topBar.layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this@PublicVoiceScienceActivity)
        topBar.setPadding(0, StatusBarUtils.getHeight(this@PublicVoiceScienceActivity), 0, 0)
        StatusBarUtils.setTextDark(this@PublicVoiceScienceActivity, true)
        centerText.text = "发布语音科普"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        leftImage.setOnClickListener { finish() }
    }

    /**
     * 开始录音时的动画处理
     */
    private fun startRecordingAnimation() {
        seekBarLayout.visibility = View.VISIBLE
        seekStart.visibility = View.VISIBLE
        // Shows the recording limit at the end of the seek bar, for example 180000 ms shows as
        // "03:00".
        seekStop.text = simpleDateFormat.format(maxAudioTime * 1000)
        seekStop.visibility = View.VISIBLE

    }


    /**
     * 停止录音子的动画处理
     */
    private fun stopRecordingAnimation() {
        seekBarLayout.visibility = View.GONE
        seekStart.visibility = View.GONE
        seekStop.visibility = View.GONE
        // Switching back also writes the final recorded length into voiceDuration through
        // showStartUI.
        showStartUI()
    }

    /**
     * 展示录音的布局
     */
    private fun showRecordingUI() {
        recodingUi.visibility = View.VISIBLE
        startUI.visibility = View.GONE
    }

    /**
     * 展示起始布局
     */
    private fun showStartUI() {
        recodingUi.visibility = View.GONE
        startUI.visibility = View.VISIBLE
        // For example, a 45200 ms recording shows as "00:45".
        voiceDuration.text = simpleDateFormat.format(fileDuration)
    }

    /**
     * 删除录音的文件
     */
    private fun deleteRecordingFile() {
        // Deletes the file only if it still exists on disk; the recordingFile reference itself is
        // not cleared here.
        if (recordingFile != null) {
            if (recordingFile?.exists()!!) {
                recordingFile?.delete()
            }
        }
    }
}
