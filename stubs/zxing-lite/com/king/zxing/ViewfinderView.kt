/* Stand-in for ZXingLite 1.x (com.king.zxing), which no registry serves: the frame drawn over the camera preview. */
package com.king.zxing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ViewfinderView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    /**
     * Outline only; ZXingLite's also shades outside it.
     */
    override fun onDraw(canvas: Canvas) {
        val side = minOf(width, height) * 0.6f
        val left = (width - side) / 2
        val top = (height - side) / 2
        canvas.drawRect(left, top, left + side, top + side, paint)
    }
}
