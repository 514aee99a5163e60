/*
 * Shares one audio focus hold among several listeners. requestFocus adds a listener and asks the
 * system for focus only when it is not already held. System focus changes update the held flag and
 * are passed on to every registered listener. removeListeners gives focus up once the last
 * listener is gone.
 */
package com.lanneto.luyin

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.os.Build
import java.util.concurrent.CopyOnWriteArraySet
import timber.log.Timber

object AudioManagerUtils {
    private var hasAudioFocus: Boolean = false
    private var audioManager: AudioManager? = null
    /**
     * Set semantics mean a listener added twice is stored once. Iteration in onAudioFocusChange
     * walks a snapshot, so listeners may be added or removed during dispatch.
     */
    private val focusChangeListeners = CopyOnWriteArraySet<OnAudioFocusChangeListener>()

    private var audioFocusRequest: AudioFocusRequest? = null

    // 同一个监听实例,旧版本释放焦点时需与请求时一致
    private val focusListener = OnAudioFocusChangeListener {
        onAudioFocusChange(it)
    }

    /**
     * 注册监听,未持有音频焦点时请求音频焦点
     */
    @Synchronized
    fun requestFocus(listener: OnAudioFocusChangeListener?): Boolean {
        listener?.let {
            focusChangeListeners.add(it)
        }
        if (hasAudioFocus) {
            return true
        }

        audioManager = audioManager
            ?: RecordUtils.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val requestResult = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                // The cached request is reused so that abandonAudioFocusRequest later receives the
                // same object that was used to request focus.
                audioFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setOnAudioFocusChangeListener {
                        onAudioFocusChange(it)
                    }
                    .build().also {
                        audioFocusRequest = it
                    }
                audioFocusRequest?.let {
                    audioManager?.requestAudioFocus(it)
                }
            }

            else -> {
                audioManager?.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        }
        // Any result other than failed or granted, including a null result, is treated as holding
        // focus.
        hasAudioFocus = when (requestResult) {
            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                Timber.e("获取音频焦点失败")
                false
            }

            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                Timber.i("获取音频焦点成功")
                true
            }

            else -> {
                true
            }
        }
        return hasAudioFocus
    }

    private fun onAudioFocusChange(focusChange: Int) {
        // Only a permanent loss clears the flag. After a transient loss, requestFocus still
        // returns true without asking the system again.
        hasAudioFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS
        focusChangeListeners.forEach {
            it.onAudioFocusChange(focusChange)
        }
    }

    @Synchronized
    fun removeListeners(listener: OnAudioFocusChangeListener?) {
        Timber.i("removeListeners size:${focusChangeListeners.size} listener:$listener")
        listener?.let {
            // Removing a listener that was never registered changes nothing. Focus is abandoned
            // only when a removal leaves the set empty.
            if (focusChangeListeners.remove(listener)) {
                if (focusChangeListeners.isEmpty()) {
                    abandonAudioFocus()
                }
            }
        }
    }

    private fun abandonAudioFocus() {
        Timber.i("abandonAudioFocus hasAudioFocus:$hasAudioFocus")
        // When focus is not held, the cached manager and request are kept for the next
        // requestFocus.
        if (!hasAudioFocus) {
            return
        }
        hasAudioFocus = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                audioManager?.abandonAudioFocusRequest(it)
                audioFocusRequest = null
            }
        } else {
            audioManager?.abandonAudioFocus(focusListener)
        }
        // Cleared so the next requestFocus fetches the service again.
        audioManager = null
    }
}
