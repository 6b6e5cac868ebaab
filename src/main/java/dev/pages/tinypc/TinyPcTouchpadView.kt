/*
 * Draws a touchpad area above two side-by-side buttons and turns touches into callbacks. The first
 * finger decides its role: landing in the bottom strip fires a left or right button-down, and
 * landing above it steers the pointer. While a button is held, a second finger can take over
 * motion. Moves are reported through onRelativeMove as fractions of the pad size, and lifting or
 * cancelling fires the matching button-up and clears all pointer state.
 */
package dev.pages.tinypc

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.max

@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class TinyPcTouchpadView(context: Context) : View(context) {
    private val paint = Paint().apply {
        isAntiAlias = false
        isSubpixelText = false
        isDither = false
    }
    private val density = resources.displayMetrics.density
    /**
     * Id of the first finger down, or -1 after release; it steers motion only while no second
     * finger is tracked.
     */
    private var buttonPointerId = -1
    /**
     * Id of a second finger that moves the pointer while a button is held; -1 when there is none.
     */
    private var motionPointerId = -1
    /**
     * 0 means no button, 1 means left and 2 means right; it is chosen once, at ACTION_DOWN.
     */
    private var pressedButton = 0
    private var lastX = 0f
    private var lastY = 0f
    /**
     * When false, the next move on the pad only records a baseline, so re-entering the pad never
     * produces a jump.
     */
    private var motionActive = false

    var onRelativeMove: ((Float, Float) -> Unit)? = null
    var onLeftButtonDown: (() -> Unit)? = null
    var onLeftButtonUp: (() -> Unit)? = null
    var onRightButtonDown: (() -> Unit)? = null
    var onRightButtonUp: (() -> Unit)? = null

    private fun dpToPx(value: Float): Float = value * density

    override fun onDraw(canvas: Canvas) {
        val pad = dpToPx(9f)
        val gap = dpToPx(4f)
        val buttonTop = height - dpToPx(51f)
        val buttonBottom = height - dpToPx(8f)
        val padRect = RectF(pad, dpToPx(8f), width - pad, buttonTop - gap)
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(55, 59, 64)
        canvas.drawRect(padRect, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpToPx(1f)
        paint.color = Color.rgb(105, 110, 116)
        canvas.drawRect(padRect, paint)
        paint.style = Paint.Style.FILL
        val leftRect = RectF(pad, buttonTop, width / 2f - gap / 2f, buttonBottom)
        drawControl(canvas, leftRect)
        val rightRect = RectF(width / 2f + gap / 2f, buttonTop, width - pad, buttonBottom)
        drawControl(canvas, rightRect)
    }

    private fun drawControl(canvas: Canvas, rect: RectF) {
        paint.color = Color.rgb(67, 72, 78)
        canvas.drawRect(rect, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpToPx(1f)
        paint.color = Color.rgb(112, 117, 123)
        canvas.drawRect(rect, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Must match padRect in onDraw, so that touch hit-testing lines up with what is drawn.
     */
    private fun padBounds(): RectF {
        val pad = dpToPx(9f)
        val gap = dpToPx(4f)
        val buttonTop = height - dpToPx(51f)
        return RectF(pad, dpToPx(8f), width - pad, buttonTop - gap)
    }

    private fun isOnPad(x: Float, y: Float): Boolean =
        padBounds().contains(x, y)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                buttonPointerId = event.getPointerId(0)
                lastX = event.x
                lastY = event.y
                val buttonTop = height - dpToPx(51f)
                // The whole strip below buttonTop counts as buttons, including margins and the
                // gap. For example, with height 200px at density 1, buttonTop is 149, so y 160
                // with x left of centre selects button 1.
                pressedButton = if (event.y < buttonTop) 0 else if (event.x < width / 2f) 1 else 2
                // A touch in the side margin above the strip gets no button and no motion; a later
                // move onto the pad only sets a baseline.
                motionActive = pressedButton == 0 && isOnPad(event.x, event.y)
                when (pressedButton) {
                    1 -> onLeftButtonDown?.invoke()
                    2 -> onRightButtonDown?.invoke()
                }
                return true
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger is adopted only while a button is held and no motion finger
                // exists; other extra fingers are ignored.
                if (pressedButton != 0 && motionPointerId == -1) {
                    val index = event.actionIndex
                    motionPointerId = event.getPointerId(index)
                    val motionIndex = event.findPointerIndex(motionPointerId)
                    if (motionIndex >= 0) {
                        lastX = event.getX(motionIndex)
                        lastY = event.getY(motionIndex)
                        motionActive = isOnPad(lastX, lastY)
                    }
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = if (motionPointerId != -1) event.findPointerIndex(motionPointerId)
                else event.findPointerIndex(buttonPointerId)
                if (pointerIndex < 0) return true
                val x = event.getX(pointerIndex)
                val y = event.getY(pointerIndex)
                // Leaving the pad drops the baseline, so coming back starts fresh instead of
                // jumping.
                if (!isOnPad(x, y)) {
                    motionActive = false
                    return true
                }
                if (!motionActive) {
                    lastX = x
                    lastY = y
                    motionActive = true
                    return true
                }
                val pad = dpToPx(9f)
                val padTop = dpToPx(8f)
                // 55dp is the 51dp button offset plus the 4dp gap, which makes this the pad's
                // bottom edge.
                val padBottom = height - dpToPx(55f)
                // The delta is normalised by the pad size, and max guards against division by
                // zero. For example, with a pad width of 282px, a 141px swipe gives 0.5 × 1.55 =
                // 0.775.
                val dx = ((x - lastX) / max(1f, width - pad * 2f)) * 1.55f
                val dy = ((y - lastY) / max(1f, padBottom - padTop)) * 1.05f
                lastX = x
                lastY = y
                onRelativeMove?.invoke(dx, dy)
                return true
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // Only lifting the motion finger resets motion; the held button stays pressed
                // until ACTION_UP.
                if (event.getPointerId(event.actionIndex) == motionPointerId) {
                    motionPointerId = -1
                    motionActive = false
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                when (pressedButton) {
                    1 -> onLeftButtonUp?.invoke()
                    2 -> onRightButtonUp?.invoke()
                    else -> performClick()
                }
                pressedButton = 0
                buttonPointerId = -1
                motionPointerId = -1
                motionActive = false
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // Cancel releases any held button so the receiver is never left with a stuck
                // press, but it does not report a click.
                when (pressedButton) {
                    1 -> onLeftButtonUp?.invoke()
                    2 -> onRightButtonUp?.invoke()
                }
                pressedButton = 0
                buttonPointerId = -1
                motionPointerId = -1
                motionActive = false
                return true
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
