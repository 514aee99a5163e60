package com.lanneto.luyin

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Pair
import com.blankj.utilcode.util.Utils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

/**
 * Records one voice clip (16 kHz mono 16-bit PCM into a WAV file) and plays the last one back.
 */
object RecordUtils {
    enum class RecordStatus { START, RECORDING, STOP, MAX_DURATION_REACHED }

    /** [duration] is the recorded length in ms; [audioFile] is set with STOP and MAX_DURATION_REACHED. */
    class RecordResult(val status: RecordStatus, val audioFile: File?, val duration: Long)

    private const val SAMPLE_RATE = 16000
    private const val BYTES_PER_MS = SAMPLE_RATE * 2 / 1000
    /** 100 ms of audio per read. */
    private const val READ_SIZE = BYTES_PER_MS * 100
    private const val TICK_MS = 100L

    private var appContext: Context? = null

    /** The application context given by setContext, else the running application. */
    val context: Context
        get() = appContext ?: Utils.getApp()

    fun setContext(context: Context) {
        appContext = context.applicationContext
    }

    @Volatile
    private var isRecording = false

    /** The last recorded clip, the one play() plays. */
    private var audioFile: File? = null

    private var mediaPlayer: MediaPlayer? = null
    private var playing = false
    private var progressDisposable: Disposable? = null
    private var playEmitter: ObservableEmitter<Pair<Long, Long>>? = null

    private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pausePlay()
        }
    }

    /**
     * Starts recording: START, then RECORDING ticks with the length so far, then STOP (after
     * stopRecording) or MAX_DURATION_REACHED (at [maxDurationMs]) with the file, then completes.
     */
    fun recording(maxDurationMs: Int): Observable<RecordResult> {
        releasePlayer()
        // Set now, so that a stopRecording() before the recording thread runs still stops it.
        isRecording = true
        return Observable.create<RecordResult> { emitter -> record(emitter, maxDurationMs.toLong()) }
            .subscribeOn(Schedulers.io())
    }

    /** Ends the running recording; does nothing when none runs. */
    fun stopRecording() {
        isRecording = false
    }

    private fun record(emitter: ObservableEmitter<RecordResult>, maxDurationMs: Long) {
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBufferSize, READ_SIZE * 2)
        )
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            isRecording = false
            emitter.onError(IllegalStateException("AudioRecord could not be initialised"))
            return
        }
        val dir = context.externalCacheDir ?: context.cacheDir
        val file = File(dir, "voice_${System.currentTimeMillis()}.wav")
        val out = RandomAccessFile(file, "rw")
        var dataBytes = 0L
        var maxReached = false
        try {
            out.setLength(0)
            out.write(ByteArray(44))
            audioRecord.startRecording()
            emitter.onNext(RecordResult(RecordStatus.START, null, 0))
            val maxBytes = maxDurationMs * BYTES_PER_MS
            val buffer = ByteArray(READ_SIZE)
            val startNanos = System.nanoTime()
            var lastTick = 0L
            while (isRecording && !emitter.isDisposed) {
                val read = audioRecord.read(buffer, 0, buffer.size)
                if (read < 0) throw IllegalStateException("AudioRecord.read failed: $read")
                val count = minOf(read.toLong(), maxBytes - dataBytes).toInt()
                out.write(buffer, 0, count)
                dataBytes += count
                val durationMs = dataBytes / BYTES_PER_MS
                if (durationMs - lastTick >= TICK_MS) {
                    lastTick = durationMs
                    emitter.onNext(RecordResult(RecordStatus.RECORDING, null, durationMs))
                }
                if (dataBytes >= maxBytes) {
                    maxReached = true
                    break
                }
                // A source that answers at once (no microphone) is held to real time.
                val aheadMs = durationMs - (System.nanoTime() - startNanos) / 1_000_000
                if (aheadMs > 0) Thread.sleep(aheadMs)
            }
        } catch (e: Exception) {
            closeRecording(audioRecord, out, dataBytes)
            file.delete()
            isRecording = false
            emitter.onError(e)
            return
        }
        closeRecording(audioRecord, out, dataBytes)
        isRecording = false
        audioFile = file
        val durationMs = dataBytes / BYTES_PER_MS
        emitter.onNext(RecordResult(RecordStatus.RECORDING, null, durationMs))
        emitter.onNext(RecordResult(if (maxReached) RecordStatus.MAX_DURATION_REACHED else RecordStatus.STOP, file, durationMs))
        emitter.onComplete()
    }

    private fun closeRecording(audioRecord: AudioRecord, out: RandomAccessFile, dataBytes: Long) {
        try {
            if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop()
        } catch (e: Exception) {
            Timber.e(e)
        }
        audioRecord.release()
        try {
            out.seek(0)
            out.write(wavHeader(dataBytes))
        } finally {
            out.close()
        }
    }

    /** The 44-byte header of a PCM WAV file holding [dataBytes] bytes of samples. */
    private fun wavHeader(dataBytes: Long): ByteArray {
        val channels = 1
        val bitsPerSample = 16
        val byteRate = SAMPLE_RATE * channels * bitsPerSample / 8
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt((36 + dataBytes).toInt())
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        header.putShort(1)
        header.putShort(channels.toShort())
        header.putInt(SAMPLE_RATE)
        header.putInt(byteRate)
        header.putShort((channels * bitsPerSample / 8).toShort())
        header.putShort(bitsPerSample.toShort())
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(dataBytes.toInt())
        return header.array()
    }

    /**
     * Plays the last recorded clip, resuming a paused playback, and emits (position, duration) in
     * ms every [intervalMs] on the main thread; the last emission is (duration, duration) at the end.
     */
    fun play(intervalMs: Long): Observable<Pair<Long, Long>> {
        return Observable.create<Pair<Long, Long>> { emitter ->
            val player = mediaPlayer ?: createPlayer()
            if (player == null) {
                emitter.onComplete()
                return@create
            }
            stopPlay()
            playEmitter = emitter
            player.setOnCompletionListener {
                val duration = it.duration.toLong()
                emitter.onNext(Pair(duration, duration))
                releasePlayer()
                emitter.onComplete()
            }
            AudioManagerUtils.requestFocus(focusListener)
            player.start()
            playing = true
            progressDisposable = Observable.interval(0, intervalMs, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    val current = mediaPlayer
                    if (playing && current != null) {
                        emitter.onNext(Pair(current.currentPosition.toLong(), current.duration.toLong()))
                    }
                }
        }
    }

    private fun createPlayer(): MediaPlayer? {
        val file = audioFile
        if (file == null || !file.exists()) return null
        val player = MediaPlayer()
        return try {
            player.setDataSource(file.path)
            player.prepare()
            mediaPlayer = player
            player
        } catch (e: Exception) {
            Timber.e(e)
            player.release()
            null
        }
    }

    fun isPlaying(): Boolean = playing

    /** Ends the progress emissions; the playback itself goes on (pausePlay pauses it). */
    fun stopPlay() {
        progressDisposable?.dispose()
        progressDisposable = null
        playEmitter?.onComplete()
        playEmitter = null
    }

    /** Pauses the playback, keeping its position for the next play(). */
    fun pausePlay() {
        playing = false
        try {
            mediaPlayer?.takeIf { it.isPlaying }?.pause()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun releasePlayer() {
        stopPlay()
        playing = false
        mediaPlayer?.release()
        mediaPlayer = null
        AudioManagerUtils.removeListeners(focusListener)
    }
}
