/*
 * Paints a rounded, beveled key face whose colors follow the pressed and selected states, plus an
 * optional pixel-snapped white icon. onStateChange records the two flags, and draw picks one
 * Colors set from them. draw then fills the base, a shine strip and a shadow strip inside a
 * rounded clip. setAlpha and setColorFilter only store values that the next draw reads.
 */
package dev.pages.tinypc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * selected and selectedPressed default to normal and pressed, so selection changes nothing unless
 * styled; drawOsIcon wins over drawMenuIcon.
 */
class BeveledKeyDrawable(
    density: Float,
    private val normal: Colors,
    private val pressed: Colors,
    private val selected: Colors = normal,
    private val selectedPressed: Colors = pressed,
    private val drawMenuIcon: Boolean = false,
    private val drawOsIcon: Boolean = false,
    private val osIcon: Bitmap? = null,
    private val pixelScale: Float = density,
    private val compensateForButtonRotation: Boolean = false,
    private val cornerRadiusDp: Float = 3f,
    private val bevelThicknessDp: Float = 1.75f
) : Drawable() {
    /**
     * base fills the whole key, shine the lighter edge strip and shadow the opposite strip, as
     * ARGB ints for Paint.color.
     */
    data class Colors(
        val base: Int,
        val shine: Int,
        val shadow: Int
    )

    private val radius = cornerRadiusDp * density
    /**
     * Strips are at least 2 px thick: at density 1 the 1.75 dp default gives 1.75, raised to 2; at
     * density 2 it gives 3.5.
     */
    private val edge = max(2f, bevelThicknessDp * density)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    private val rect = RectF()
    private var pressedState = false
    private var selectedState = false
    private var keyAlpha = 255
    private var iconMode = when {
        drawOsIcon -> ICON_OS
        drawMenuIcon -> ICON_MENU
        else -> ICON_NONE
    }

    /**
     * Until a view sets its own bounds, a new instance is 46 dp square, e.g. 92x92 at density 2.
     */
    init {
        val size = (46f * density).toInt()
        setBounds(0, 0, size, size)
    }

    fun setIconMode(mode: Int) {
        // Out-of-range modes are clamped, so -1 becomes none and 5 becomes the OS icon.
        iconMode = mode.coerceIn(ICON_NONE, ICON_OS)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        if (rect.isEmpty) return

        val colors = when {
            selectedState && pressedState -> selectedPressed
            selectedState -> selected
            pressedState -> pressed
            else -> normal
        }
        clip.reset()
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW)

        // The clip keeps the square strips inside the rounded corners, and the layer fades them by
        // setAlpha. Restoring it leaves the caller's canvas as it was.
        val checkpoint = canvas.saveLayerAlpha(rect, keyAlpha)
        canvas.clipPath(clip)
        paint.style = Paint.Style.FILL
        paint.color = colors.base
        canvas.drawRect(rect, paint)
        paint.color = colors.shine
        // With this flag the shine runs down the left edge and the shadow down the right, instead
        // of top and bottom.
        if (compensateForButtonRotation) {
            canvas.drawRect(rect.left, rect.top, rect.left + edge, rect.bottom, paint)
        } else {
            canvas.drawRect(rect.left, rect.top, rect.right, rect.top + edge, paint)
        }
        paint.color = colors.shadow
        if (compensateForButtonRotation) {
            canvas.drawRect(rect.right - edge, rect.top, rect.right, rect.bottom, paint)
        } else {
            canvas.drawRect(rect.left, rect.bottom - edge, rect.right, rect.bottom, paint)
        }
        canvas.restoreToCount(checkpoint)

        // The icon is drawn after the layer is restored, so it is not clipped to the rounded shape
        // and takes its fade from paint.alpha.
        if (iconMode != ICON_NONE) {
            val unit = pixelScale
            // Sizes are in pixelScale units: the OS icon is 12x12 and the menu icon 7x9. With
            // pixelScale 2 on a 92 px key, the OS icon's left is (46 - 12) / 2 = 17 units, which
            // is 34 px.
            val logoWidth = if (iconMode == ICON_OS) unit * 12f else unit * 7f
            val logoHeight = if (iconMode == ICON_OS) unit * 12f else unit * 9f
            // Snap the icon origin to the pixel grid so it stays crisp
            val left = ((rect.centerX() - logoWidth / 2f) / unit).roundToInt() * unit
            val top = ((rect.centerY() - logoHeight / 2f) / unit).roundToInt() * unit
            paint.color = Color.WHITE
            paint.alpha = keyAlpha
            val filter = paint.colorFilter
            // The filter is cleared so the icon stays white under any tint; it is put back below.
            paint.colorFilter = null
            paint.isAntiAlias = false
            paint.isFilterBitmap = false
            paint.isDither = false
            when {
                iconMode == ICON_OS && osIcon != null -> canvas.drawBitmap(
                    osIcon,
                    Rect(0, 0, osIcon.width, osIcon.height),
                    RectF(left, top, left + logoWidth, top + logoHeight),
                    paint
                )
                // Three bars, each one unit tall, at rows 1, 4 and 7 of the nine-unit box.
                iconMode == ICON_MENU -> for (row in intArrayOf(1, 4, 7)) {
                    val y = top + row * unit
                    canvas.drawRect(left, y, left + logoWidth, y + unit, paint)
                }
            }
            // The bevel fills share this paint and expect anti-aliasing and the caller's filter.
            paint.isAntiAlias = true
            paint.colorFilter = filter
        }
    }

    /**
     * Only pressed and selected are read; a true result signals that the look changed.
     */
    override fun onStateChange(stateSet: IntArray): Boolean {
        val oldPressed = pressedState
        val oldSelected = selectedState
        pressedState = android.R.attr.state_pressed in stateSet
        selectedState = android.R.attr.state_selected in stateSet
        return oldPressed != pressedState || oldSelected != selectedState
    }

    override fun isStateful(): Boolean = true

    override fun setAlpha(alpha: Int) {
        keyAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

    private companion object {
        const val ICON_NONE = 0
        const val ICON_MENU = 1
        const val ICON_OS = 2
    }
}
