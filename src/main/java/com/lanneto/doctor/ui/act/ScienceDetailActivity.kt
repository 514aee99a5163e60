/*
 * Shows one audio item passed in as JSON and plays its audio with a MediaPlayer. forward puts the
 * JSON into the intent, onCreate parses it into detailData and fills the text views, and the play
 * button drives dealMedia, which pauses, resumes or builds a new player. Once a player is
 * prepared, a Timer refreshes the elapsed time and seek bar every 500 ms, and dragging the bar
 * seeks the player. onPause only pauses, while onStop releases the player and cancels the timer,
 * so the next tap after coming back starts a fresh player.
 */
package com.lanneto.doctor.ui.act

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.VoiceListBean
import com.lanneto.doctor.custome_interface.BuguOnSeekBarChangeListener
import com.lanneto.doctor.utils.StatusBarUtils
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask

class ScienceDetailActivity : BaseActivity() {

    /**
     * Parsed in onCreate before any view is filled or the button can be tapped, so showData and
     * dealMedia can rely on it.
     */
    private lateinit var detailData: VoiceListBean.DataBean.ListBean


    var mediaPlayer: MediaPlayer? = null
    private var timer: Timer? = null
    /**
     * Applied to the millisecond values the player reports; only minutes and seconds are shown.
     */
    private val simpleDateFormat = SimpleDateFormat("mm:ss")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_science_detail)
        dealStatus()
        initGson()
        // The extra holds the JSON that forward stores under scienceDetailJson.
        detailData = gson.fromJson(intent.getStringExtra(scienceDetailJson), VoiceListBean.DataBean.ListBean::class.java)
        showData()

        findViewById<ImageView>(R.id.voiceStatus).setOnClickListener {
            dealMedia()
        }
    }

    private fun  dealMedia() {
        // A tap while playing pauses and shows the start icon; the player keeps its position, so a
        // later tap resumes.
        if(mediaPlayer!=null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.pause()
            findViewById<ImageView>(R.id.voiceStatus).setImageResource(R.mipmap.ic_start)
            return
        }
        // Resume only when the seek bar shows progress. After completion the bar is reset to 0, so
        // the next tap releases the old player (finished or still preparing), builds a new one and
        // plays from the start.
        if(mediaPlayer!=null && findViewById<SeekBar>(R.id.progressSeekBar).progress!=0) {
            mediaPlayer!!.start()
            findViewById<ImageView>(R.id.voiceStatus).setImageResource(R.mipmap.ic_pause)
        } else {
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(detailData.url)
            // Duration text, seek bar range and the seek listener are set only here, once the
            // player knows its duration; playback and the progress timer also start here.
            mediaPlayer!!.setOnPreparedListener {
                findViewById<ImageView>(R.id.voiceStatus).setImageResource(R.mipmap.ic_pause)

                findViewById<TextView>(R.id.voiceDuration).text=simpleDateFormat.format((mediaPlayer?.duration))
                findViewById<SeekBar>(R.id.progressSeekBar).max = mediaPlayer?.duration!!
                findViewById<SeekBar>(R.id.progressSeekBar)
                    .setOnSeekBarChangeListener(object : BuguOnSeekBarChangeListener() {
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        mediaPlayer?.let {
                            // Seeking happens only when the user releases the thumb, so the
                            // timer's own progress updates never cause a seek.
                            it.seekTo(seekBar?.progress!!)
                        }
                    }
                })
                mediaPlayer?.start()
                updateVoiceProgress()
            }
            mediaPlayer!!.prepareAsync()
            // The progress timer keeps running after completion but changes nothing, because it
            // only updates while the player is playing.
            mediaPlayer!!.setOnCompletionListener {//播放完成
                findViewById<ImageView>(R.id.voiceStatus).setImageResource(R.mipmap.ic_start)
                findViewById<TextView>(R.id.voiceProcess)?.text = "00:00"
                findViewById<SeekBar>(R.id.progressSeekBar)?.progress = 0
            }
        }
    }

    private fun updateVoiceProgress() {
        // Reuses the existing Timer if there is one; onStop cancels it and sets it back to null.
        timer ?: run { timer = Timer() }
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // Views may only be touched on the main thread, so the update is posted to a
                // view. The player is read there too, where onStop releases and clears it.
                findViewById<TextView>(R.id.voiceProcess)?.post {
                    // A paused or finished player leaves the shown position and bar untouched.
                    if (mediaPlayer?.isPlaying == true) {
                        findViewById<TextView>(R.id.voiceProcess)?.text =
                            simpleDateFormat.format(mediaPlayer?.currentPosition)
                        findViewById<SeekBar>(R.id.progressSeekBar)?.progress =
                            mediaPlayer?.currentPosition!!
                    }

                }

            }

        }, 0, 500)
    }

    private fun showData() {
        findViewById<TextView>(R.id.titleText).text = detailData.title.toString()
        findViewById<TextView>(R.id.listenerCountText).text = "收听："+detailData.play_count.toString()
        findViewById<TextView>(R.id.timeText).text = detailData.created_at.toString()
        // Shows the duration from the data until onPrepared replaces it with the player's own
        // value.
        findViewById<TextView>(R.id.voiceDuration).text = detailData.duration.toString()
        // Empty content is replaced with placeholder text before it is shown.
        if (TextUtils.isEmpty(detailData.content)) {
            detailData.content = "文字正在转译中"
        }
        findViewById<TextView>(R.id.voiceContext).text = detailData.content.toString()
    }

    //处理状态栏内容
    private fun dealStatus() {
        // The top bar grows by the status bar height and is padded down by the same amount, so its
        // content sits below the status bar.
        findViewById<View>(R.id.topBar).layoutParams.height =
            findViewById<View>(R.id.topBar).layoutParams.height + StatusBarUtils.getHeight(this)
        findViewById<View>(R.id.topBar).setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
        findViewById<TextView>(R.id.centerText).text = "科普详情"
        findViewById<ImageView>(R.id.leftImage).visibility = View.VISIBLE
        findViewById<TextView>(R.id.centerText).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.leftImage).setOnClickListener {
            finish()
        }
    }


    companion object {
        const val scienceDetailJson = "scienceDetailJson"
        /**
         * Callers pass a serialized ListBean; onCreate parses it back with gson.
         */
        fun forward(context: Context, json: String) {
            val intent = Intent(context, ScienceDetailActivity::class.java)
            intent.putExtra(scienceDetailJson, json)
            context.startActivity(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses without releasing, so coming back before onStop lets a tap resume from the same
        // position.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.pause()
            findViewById<ImageView>(R.id.voiceStatus).setImageResource(R.mipmap.ic_start)
        }
    }

    override fun onStop() {
        super.onStop()
        if (mediaPlayer != null) {
            // Releasing and clearing the player here means the next tap in dealMedia takes the
            // else branch and prepares a new one.
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        if (timer != null) {
            timer?.cancel()
            timer = null
        }

    }
}
