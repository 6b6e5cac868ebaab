/*
 * Draws one text label centered in a clickable view, using the mona font resource, or monospace if
 * it is missing, with anti-aliasing, subpixel text and dithering off. Each setter stores its value
 * and calls invalidate, and onDraw works out the position from the current size.
 */
package dev.pages.tinypc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import androidx.core.content.res.ResourcesCompat

class PixelKeyButton(context: Context) : View(context) {
    private val pixelPaint: Paint
    private var pixelLabel = ""
    private var pixelTextColor = Color.WHITE
    private var pixelTextSize = 30f

    init {
        pixelPaint = Paint()
        pixelPaint.isAntiAlias = false
        pixelPaint.isSubpixelText = false
        pixelPaint.isDither = false
        pixelPaint.typeface = ResourcesCompat.getFont(context, R.font.mona) ?: Typeface.MONOSPACE
        isClickable = true
    }

    fun setPixelText(value: String) {
        pixelLabel = value
        // The label also serves as the accessibility description.
        contentDescription = value
        invalidate()
    }

    fun setPixelTextColor(value: Int) {
        pixelTextColor = value
        invalidate()
    }

    fun setPixelTextSize(sizeInPixels: Float) {
        pixelTextSize = sizeInPixels
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        drawPixelLabel(canvas)
    }

    private fun drawPixelLabel(canvas: Canvas) {
        if (pixelLabel.isEmpty()) return
        pixelPaint.color = pixelTextColor
        pixelPaint.alpha = 255
        pixelPaint.textSize = pixelTextSize
        val textX = roundToInt((width - pixelPaint.measureText(pixelLabel)) / 2f).toFloat()
        val metrics = pixelPaint.fontMetrics
        // The baseline centers the ascent-to-descent span: height 40, ascent -24 and descent 6
        // give (40 + 24 - 6) / 2 = 29.
        val textY = roundToInt((height - metrics.ascent - metrics.descent) / 2f).toFloat()
        canvas.drawText(pixelLabel, textX, textY, pixelPaint)
    }

    /**
     * Math.rint rounds halves to even, so 2.5 becomes 2 and 3.5 becomes 4.
     */
    private fun roundToInt(value: Float): Int = Math.rint(value.toDouble()).toInt()
}
