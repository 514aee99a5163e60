package com.lanneto.doctor.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar
import com.lanneto.doctor.R

/**
 * Recording progress bar (progress and max in ms, max from android:max) with an indicator text
 * above the thumb. In the indicator format, ${PROGRESS_CHANGE_TIME_MM_SS} stands for the progress
 * as "mm:ss". Display only: touches do not move it.
 */
class TimeIndicatorSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {
    private var indicatorTextFormat: String = TIME_PLACEHOLDER
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.c_199AE4)
        textSize = 12 * context.resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }

    init {
        // Room for the indicator text above the bar.
        val textHeight = (textPaint.fontMetrics.bottom - textPaint.fontMetrics.top).toInt()
        setPadding(paddingLeft, paddingTop + textHeight + (4 * resources.displayMetrics.density).toInt(), paddingRight, paddingBottom)
    }

    fun setIndicatorTextFormat(format: String) {
        indicatorTextFormat = format
        invalidate()
    }

    fun setProgress(progress: Float) {
        setProgress(progress.toInt())
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = indicatorTextFormat.replace(TIME_PLACEHOLDER, mmss(progress))
        val thumbCenter = thumb?.bounds?.centerX() ?: 0
        val half = textPaint.measureText(text) / 2
        val x = (paddingLeft - thumbOffset + thumbCenter).toFloat().coerceIn(half, maxOf(half, width - half))
        canvas.drawText(text, x, -textPaint.fontMetrics.top, textPaint)
    }

    private fun mmss(ms: Int): String = String.format("%02d:%02d", ms / 60000, ms / 1000 % 60)

    private companion object {
        const val TIME_PLACEHOLDER = "\${PROGRESS_CHANGE_TIME_MM_SS}"
    }
}
