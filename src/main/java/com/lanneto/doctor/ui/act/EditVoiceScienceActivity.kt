/*
 * Edits the title and content of one voice item passed in as JSON, and plays its audio. onCreate
 * parses the item, fills the fields through showData, caps the title length and wires the buttons.
 * OK checks that both fields are filled, sends id, title and content to
 * RequestManager.editVoiceMessage and closes on success. One MediaPlayer is shared by dealMedia,
 * updateVoiceProgress and the lifecycle methods. dealMedia pauses, resumes or builds a new player,
 * the player's prepared listener starts a Timer that copies the position onto the seek bar, and
 * onStop releases the player and cancels the timer.
 */
package com.lanneto.doctor.ui.act

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.SeekBar

import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.PublicVoiceMessageBean
import com.lanneto.doctor.bean.VoiceListBean
import com.lanneto.doctor.custome_interface.BuguOnSeekBarChangeListener
import com.lanneto.doctor.custome_interface.BuguTextWatcher
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils

import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_edit_voice_science.*

import org.json.JSONObject

class EditVoiceScienceActivity : BaseActivity() {

    private var mediaPlayer: MediaPlayer? = null
    private lateinit var detailData: VoiceListBean.DataBean.ListBean
    private var timer: Timer? = null
    /**
     * Formats a millisecond count as minutes and seconds, for example 75000 becomes 01:15.
     */
    private val simpleDateFormat = SimpleDateFormat("mm:ss")
    /**
     * The text watcher enforces this cap on the title, and the counter shows it as "n / 35".
     */
    private val titleMaxWordCount = 35


    companion object {
        const val scienceDetailJson = "scienceDetailJson"
        /**
         * onCreate parses the JSON back into a VoiceListBean.DataBean.ListBean with gson, so the
         * string must have that shape.
         */
        fun forward(context: Context, json: String) {
            val intent = Intent(context, EditVoiceScienceActivity::class.java)
            intent.putExtra(scienceDetailJson, json)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_voice_science)
        // Runs before the item is parsed below, which reads gson.
        initGson()
        dealStatus()
        detailData = gson.fromJson(intent.getStringExtra(scienceDetailJson), VoiceListBean.DataBean.ListBean::class.java)
        voiceSeekBackgroundView.setBackgroundResource(R.drawable.circle_white)
        scienceTitleEditText.addTextChangedListener(object : BuguTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // The counter updates before any cut. Pasting 40 characters first shows 40 / 35.
                // The setText below then fires this watcher again with 35 characters, which shows
                // 35 / 35 and stops there.
                scienceTitleCount.text = "" + s?.toString()?.length + " / " + titleMaxWordCount
                if (s!!.toString().length > titleMaxWordCount) {
                    scienceTitleEditText.setText(s.toString().substring(0, titleMaxWordCount))
                    // setText moves the cursor, so it is put back at the end.
                    scienceTitleEditText.setSelection(titleMaxWordCount)
                }
            }
        })
        // Runs after the watcher is attached, so the counter matches the loaded title and a stored
        // title that is too long is cut.
        showData()
        voiceStatus.setOnClickListener { dealMedia() }
        dialogCancel.setOnClickListener { finish() }
        dialogOk.setOnClickListener {
            // Each field must be non-empty before anything is sent, and a toast asks for whichever
            // one is missing.
            if (TextUtils.isEmpty(scienceTitleEditText.text)) {
                BuguToastUtils.showShort("请输入标题")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(scienceContentEditText.text)) {
                BuguToastUtils.showShort("请输入内容")
                return@setOnClickListener
            }
            val jsonObject = JSONObject()
            jsonObject.put("id", detailData.id)
            jsonObject.put("title", scienceTitleEditText.text)
            jsonObject.put("content", scienceContentEditText.text)
            RequestManager.editVoiceMessage(jsonObject.toString(), object :
                    RequestManager.RequestManagerCallback<PublicVoiceMessageBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    BuguToastUtils.showShort(errorMsg)
                }

                override fun requestSuccess(t: PublicVoiceMessageBean) {
                    super.requestSuccess(t)
                    BuguToastUtils.showShort("编辑成功")
                    // The screen closes only on success. On failure the server message is shown
                    // and the edits stay in place.
                    finish()
                }
            })
        }
    }

    //更新播放进度并播放音频
    private fun dealMedia() {
        // Pausing keeps the seek bar position above zero, so the next tap takes the resume branch
        // below.
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                voiceStatus.setImageResource(R.mipmap.ic_start)
                return
            }
        }
        // Progress above zero means playback was paused partway, so it resumes. Zero means nothing
        // has played yet or the clip finished, and a new player is built. The old one, finished or
        // still preparing, is released first.
        if (mediaPlayer != null && progressSeekBar.progress != 0) {
            mediaPlayer!!.start()
            voiceStatus.setImageResource(R.mipmap.ic_pause)
            return
        }
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        // The clip is loaded from the item's URL. prepareAsync returns at once, and the listener
        // below does the work when the player is ready.
        mediaPlayer!!.setDataSource(detailData.url)
        mediaPlayer!!.setOnPreparedListener {
            voiceStatus.setImageResource(R.mipmap.ic_pause)
            voiceDuration.text = "${simpleDateFormat.format(mediaPlayer?.duration)}"
            // The maximum is the duration in milliseconds, so progress and seekTo use the same
            // units. With a 75000 ms clip, dragging to the middle seeks to 37500.
            progressSeekBar.max = mediaPlayer!!.duration
            // The listener is attached only once the player is prepared, so dragging before that
            // does not seek.
            progressSeekBar.setOnSeekBarChangeListener(object : BuguOnSeekBarChangeListener() {
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    mediaPlayer?.seekTo(seekBar!!.progress)
                }
            })
            mediaPlayer?.start()
            updateVoiceProgress()
        }
        mediaPlayer!!.prepareAsync()
        // Setting progress back to zero makes the next tap in dealMedia build a fresh player
        // instead of resuming.
        mediaPlayer!!.setOnCompletionListener {
            voiceStatus.setImageResource(R.mipmap.ic_start)
            voiceProcess?.text = "00:00"
            progressSeekBar?.progress = 0
        }
    }

    //更新播放进度
    private fun updateVoiceProgress() {
        if (timer == null) {
            timer = Timer()
        }
        // Runs every 500 ms on the timer's thread, so the player is read and the views changed on
        // the UI thread, where onStop releases and clears the player.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                voiceProcess?.post {
                    // While paused or stopped the timer keeps running but skips updates.
                    if (mediaPlayer?.isPlaying == true) {
                        voiceProcess?.text = simpleDateFormat.format(mediaPlayer?.currentPosition)
                        progressSeekBar?.progress = mediaPlayer!!.currentPosition
                    }
                }
            }
        }, 0, 500)
    }

    private fun showData() {
        scienceTitleEditText.setText("${detailData.title}")
        scienceContentEditText.setText("${detailData.content}")
        scienceContentEditText.requestFocus()
        scienceContentEditText.setSelection(scienceContentEditText.text.length)
        // Shows the stored duration text until the prepared listener replaces it with the player's
        // formatted length.
        voiceDuration.text = "${detailData.duration}"
    }

    //处理状态栏
    private fun dealStatus() {
        // The bar grows by the status bar height and pads its content down by the same amount, so
        // it draws under the status bar while its views stay below it.
        topBar.layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this)
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
        centerText.text = "编辑语音科普"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        leftImage.setOnClickListener { finish() }
    }

    override fun onPause() {
        super.onPause()
        // Only pauses here, which keeps the position. onStop does the release.
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                voiceStatus.setImageResource(R.mipmap.ic_start)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            // a released player must not be reused after the activity comes back
            mediaPlayer = null
        }
        // A cancelled Timer cannot schedule again, so it is cleared and updateVoiceProgress
        // creates a new one next time.
        timer?.cancel()
        timer = null
    }
}
