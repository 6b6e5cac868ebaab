/*
 * Draws one line of text with the same unsmoothed mona-or-monospace setup as PixelKeyButton,
 * placed inside the view by a gravity field. The setters store the text, size and color and then
 * invalidate. onDraw turns gravity into a rounded x and a rounded baseline y.
 */
package dev.pages.tinypc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import androidx.core.content.res.ResourcesCompat

class PixelTextView(context: Context) : View(context) {
    private val paint = Paint().apply {
        isAntiAlias = false
        isSubpixelText = false
        isDither = false
        typeface = ResourcesCompat.getFont(context, R.font.mona) ?: Typeface.MONOSPACE
    }
    private var value = ""
    private var pixelTextSize = 20f
    private var color = Color.WHITE
    var gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT

    fun setPixelText(text: String) {
        value = text
        contentDescription = text
        invalidate()
    }

    fun setPixelTextSize(sizeInPixels: Float) {
        pixelTextSize = sizeInPixels
        invalidate()
    }

    fun setPixelTextColor(textColor: Int) {
        color = textColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (value.isEmpty()) return
        paint.color = color
        paint.textSize = pixelTextSize
        // Only the horizontal bits are compared, so END masks to RIGHT and START to LEFT; anything
        // not right or centered draws from x 0.
        val x = when {
            gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT -> width - paint.measureText(value)
            gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL -> (width - paint.measureText(value)) / 2f
            else -> 0f
        }
        val metrics = paint.fontMetrics
        // Any vertical setting other than exactly CENTER_VERTICAL puts the baseline at -ascent, so
        // the ascent touches the view's top edge.
        val y = if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.CENTER_VERTICAL) {
            (height - metrics.ascent - metrics.descent) / 2f
        } else {
            -metrics.ascent
        }
        canvas.drawText(value, x.roundToInt().toFloat(), y.roundToInt().toFloat(), paint)
    }

    /**
     * Half-even rounding, as in PixelKeyButton.
     */
    private fun Float.roundToInt(): Int = Math.rint(toDouble()).toInt()
}
