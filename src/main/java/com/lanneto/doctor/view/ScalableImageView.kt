package com.lanneto.doctor.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * Shows a bitmap fitted to the view; pinch zooms (1x to 4x), drag moves a zoomed picture, a
 * single tap calls the picture click listener.
 */
class ScalableImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun interface PicClickListener {
        fun onPicClick()
    }

    private var bitmap: Bitmap? = null
    private var picClickListener: PicClickListener? = null
    private val drawMatrix = Matrix()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var fitScale = 1f
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val newScale = (scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            val factor = newScale / scale
            // Zoom around the fingers' focus point.
            offsetX = detector.focusX - (detector.focusX - offsetX) * factor
            offsetY = detector.focusY - (detector.focusY - offsetY) * factor
            scale = newScale
            updateMatrix()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            picClickListener?.onPicClick()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            offsetX -= distanceX
            offsetY -= distanceY
            updateMatrix()
            return true
        }
    })

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        resetMatrix()
    }

    fun setPicClickListener(listener: PicClickListener?) {
        picClickListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bm = bitmap ?: return
        canvas.drawBitmap(bm, drawMatrix, paint)
    }

    /** Fits the whole bitmap, centred. */
    private fun resetMatrix() {
        val bm = bitmap ?: return
        if (width == 0 || height == 0) return
        fitScale = minOf(width.toFloat() / bm.width, height.toFloat() / bm.height)
        scale = 1f
        offsetX = (width - bm.width * fitScale) / 2
        offsetY = (height - bm.height * fitScale) / 2
        updateMatrix()
    }

    /** Keeps the picture centred where smaller than the view, and its edges inside where larger. */
    private fun updateMatrix() {
        val bm = bitmap ?: return
        offsetX = clampOffset(offsetX, bm.width * fitScale * scale, width.toFloat())
        offsetY = clampOffset(offsetY, bm.height * fitScale * scale, height.toFloat())
        drawMatrix.setScale(fitScale * scale, fitScale * scale)
        drawMatrix.postTranslate(offsetX, offsetY)
        invalidate()
    }

    private fun clampOffset(offset: Float, content: Float, view: Float): Float {
        return if (content <= view) (view - content) / 2 else offset.coerceIn(view - content, 0f)
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 4f
    }
}
