package com.lanneto.doctor.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * A 1dp line after each item: below it when VERTICAL (1), right of it when HORIZONTAL (0).
 * Vertical lines are inset by [startInsetDp] / [endInsetDp] from the list's padding.
 */
abstract class LineDividerItemDecoration(
    context: Context,
    orientation: Int,
    startInsetDp: Int,
    endInsetDp: Int,
    @ColorInt color: Int
) : RecyclerView.ItemDecoration() {
    private val vertical: Boolean
    private val density = context.resources.displayMetrics.density
    private val lineSize = maxOf(1, (density + 0.5f).toInt())
    private val startInset = (startInsetDp * density + 0.5f).toInt()
    private val endInset = (endInsetDp * density + 0.5f).toInt()
    private val paint = Paint().apply { this.color = color }
    private val bounds = Rect()

    init {
        require(orientation == HORIZONTAL || orientation == VERTICAL) {
            "Invalid orientation. It should be either HORIZONTAL or VERTICAL"
        }
        vertical = orientation == VERTICAL
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            layoutManager.getDecoratedBoundsWithMargins(child, bounds)
            if (vertical) {
                val bottom = bounds.bottom + Math.round(child.translationY)
                canvas.drawRect(
                    (parent.paddingLeft + startInset).toFloat(), (bottom - lineSize).toFloat(),
                    (parent.width - parent.paddingRight - endInset).toFloat(), bottom.toFloat(), paint
                )
            } else {
                val right = bounds.right + Math.round(child.translationX)
                canvas.drawRect(
                    (right - lineSize).toFloat(), parent.paddingTop.toFloat(),
                    right.toFloat(), (parent.height - parent.paddingBottom).toFloat(), paint
                )
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (vertical) outRect.set(0, 0, 0, lineSize) else outRect.set(0, 0, lineSize, 0)
    }

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }
}
