/*
 * Draws a small pretend desktop on a canvas and lets touch input or an outside pointer control
 * drive it. onDraw paints the wallpaper, top bar, icons, windows, taskbar, context menu and
 * pointer in that order, from state that the input methods change before calling invalidate.
 * Touches drag the active window by its title bar, and every lift is handled as a left click.
 * clickAt routes clicks to the taskbar, the close button or the desktop icons, and it edits the
 * shared sets of open and minimized windows and the active title. The Terminal and Notes windows
 * both show the same draft text.
 */
package dev.pages.tinypc

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.BatteryManager
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TinyPcDesktopView(context: Context) : View(context) {
    /**
     * One Paint is shared by every draw helper, so each helper sets the color and text size it
     * needs first. Helpers that switch to STROKE set FILL again before returning, because later
     * fills depend on it.
     */
    private val paint = Paint().apply {
        isAntiAlias = false
        isSubpixelText = false
        isDither = false
    }

    /**
     * Scale factor that d() uses to turn dp values into pixels.
     */
    private val density = resources.displayMetrics.density
    private var activeWindow: String? = null
    /**
     * Insertion order sets the order of taskbar buttons and the fallback window after a close.
     * Opening a title that is already present does not move it.
     */
    private val openWindows = linkedSetOf<String>()
    private val minimizedWindows = mutableSetOf<String>()
    /**
     * Top-left corner of each window in pixels, keyed by title. drawWindow fills in a default the
     * first time a window is drawn, and windowHit and the close check read it afterwards.
     */
    private val positions = mutableMapOf<String, Pair<Float, Float>>()
    private var draggingWindow: String? = null
    /**
     * Distance from a window's corner to the finger at touch-down, kept so the window does not
     * jump to the finger while dragging.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f
    /**
     * Cursor coordinates are fractions of the view size from 0 to 1, so they stay valid when the
     * view is resized.
     */
    var cursorX = 0.5f
        private set
    var cursorY = 0.5f
        private set
    private var contextMenuVisible = false
    private var draft = ""
    private var clock = ""
    private var batteryPercent = 0
    private val clockFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
    /**
     * Updates the clock and battery text, redraws, then posts itself again every 30 seconds.
     * onDetachedFromWindow removes it.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            clock = clockFormat.format(Date())
            updateBattery()
            invalidate()
            postDelayed(this, 30_000)
        }
    }

    init {
        // Runs one tick right away so the first frame has a clock and battery value, and this also
        // starts the repeating schedule.
        clockTick.run()
    }

    private fun d(value: Float) = value * density

    private fun drawPixelText(canvas: Canvas, text: String, x: Float, y: Float) {
        // Whole-pixel positions, together with antialiasing turned off, keep glyph edges crisp.
        // Each line of the text is drawn one font spacing below the one before.
        text.lines().forEachIndexed { row, line ->
            canvas.drawText(line, x.roundToInt().toFloat(), (y + row * paint.fontSpacing).roundToInt().toFloat(), paint)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        paint.style = Paint.Style.FILL
        // The gradient goes diagonally from the top-left to the bottom-right corner of the view.
        // It is cleared right after the rounded rectangle so the shapes drawn later use plain
        // colors.
        paint.shader = LinearGradient(
            0f, 0f, w, h,
            Color.rgb(12, 24, 35),
            Color.rgb(27, 43, 52),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(
            RectF(d(8f), d(8f), w - d(8f), h - d(8f)),
            d(10f),
            d(10f),
            paint,
        )
        paint.shader = null

        paint.color = Color.argb(30, 106, 191, 173)
        canvas.drawCircle(w - d(30f), h - d(70f), d(105f), paint)
        paint.color = Color.argb(20, 126, 154, 238)
        canvas.drawCircle(w - d(86f), h - d(20f), d(65f), paint)

        // The top bar sets the typeface, and it is drawn before any other text, so the text drawn
        // later in the frame uses that font as well.
        drawTopBar(canvas, w)
        drawIcon(canvas, 34f, 64f, "TERMINAL", Color.rgb(90, 190, 155))
        drawIcon(canvas, 34f, 142f, "FILES", Color.rgb(240, 184, 78))
        drawIcon(canvas, 34f, 220f, "NOTES", Color.rgb(135, 160, 238))
        drawIcon(canvas, 34f, 298f, "BROWSER", Color.rgb(93, 157, 225))

        // Inactive windows are drawn first and the active one last, so the active window stays on
        // top. Minimized windows are left out of the drawing but still have taskbar buttons.
        openWindows
            .filter { it !in minimizedWindows && it != activeWindow }
            .forEach { drawWindow(canvas, it, false) }
        activeWindow?.takeIf { it !in minimizedWindows }?.let { drawWindow(canvas, it, true) }
        drawTaskbar(canvas)
        if (contextMenuVisible) drawContextMenu(canvas)
        drawPointer(canvas, cursorX * w, cursorY * h)
    }

    private fun drawTopBar(canvas: Canvas, w: Float) {
        paint.color = Color.rgb(35, 55, 72)
        canvas.drawRect(d(8f), d(8f), w - d(8f), d(39f), paint)
        paint.color = Color.rgb(183, 205, 214)
        // The font is loaded again on every frame.
        paint.typeface = ResourcesCompat.getFont(context, R.font.mona)
        paint.textSize = TinyPcTypography.TITLE_PX
        drawPixelText(canvas, "TinyPC", d(20f), d(28f))
        paint.textSize = TinyPcTypography.BODY_PX
        drawPixelText(canvas, "▰ $batteryPercent%   $clock", w - d(132f), d(27f))
    }

    private fun drawIcon(canvas: Canvas, x: Float, y: Float, label: String, color: Int) {
        paint.color = color
        canvas.drawRoundRect(d(x), d(y), d(x + 46f), d(y + 46f), d(7f), d(7f), paint)
        paint.color = Color.rgb(225, 235, 238)
        paint.textSize = TinyPcTypography.SMALL_PX
        drawPixelText(canvas, label, d(x - 1f), d(y + 60f))
    }

    private fun drawWindow(canvas: Canvas, title: String, active: Boolean) {
        // A window's right and bottom edges are fixed to the view, so dragging it right or down
        // makes it smaller instead of moving the whole frame.
        val (x, y) = positions.getOrPut(title) { d(122f) to d(54f) }
        val right = width - d(18f)
        val bottom = height - d(62f)
        paint.color = if (active) Color.rgb(9, 14, 20) else Color.rgb(17, 23, 29)
        canvas.drawRoundRect(x, y, right, bottom, d(7f), d(7f), paint)
        paint.color = if (active) Color.rgb(58, 80, 98) else Color.rgb(43, 57, 69)
        canvas.drawRect(x, y, right, y + d(29f), paint)
        paint.color = Color.WHITE
        paint.textSize = TinyPcTypography.BODY_PX
        drawPixelText(canvas, title, x + d(10f), y + d(20f))
        paint.color = Color.rgb(220, 92, 88)
        canvas.drawCircle(right - d(15f), y + d(14f), d(6f), paint)
        paint.color = Color.rgb(170, 190, 198)
        // Notes has no case of its own and falls through to else, which shows the draft or a
        // placeholder when the draft is blank.
        when (title) {
            "Terminal" -> {
                drawPixelText(canvas, "tinypc@tiny:~$", x + d(14f), y + d(56f))
                drawPixelText(canvas, "${draft}_", x + d(14f), y + d(79f))
            }
            "Files" -> {
                drawPixelText(canvas, "/home/tinypc", x + d(14f), y + d(56f))
                drawPixelText(canvas, "▸ Documents", x + d(20f), y + d(84f))
                drawPixelText(canvas, "▸ Downloads", x + d(20f), y + d(108f))
            }
            "Browser" -> {
                drawPixelText(canvas, "https://tinypc.local", x + d(14f), y + d(56f))
                drawPixelText(canvas, "TinyPC browser shell", x + d(14f), y + d(84f))
            }
            else -> drawPixelText(
                canvas,
                if (draft.isBlank()) "A tiny place to write." else draft,
                x + d(14f),
                y + d(58f),
            )
        }
    }

    private fun drawTaskbar(canvas: Canvas) {
        val top = height - d(48f)
        val left = d(8f)
        val right = width - d(8f)
        paint.color = Color.rgb(28, 41, 52)
        canvas.drawRect(left, top, right, height - d(8f), paint)
        paint.color = Color.rgb(70, 91, 107)
        canvas.drawRect(left, top, right, top + d(2f), paint)
        paint.color = Color.rgb(91, 190, 165)
        canvas.drawRoundRect(d(16f), top + d(9f), d(79f), top + d(38f), d(5f), d(5f), paint)
        paint.color = Color.rgb(12, 25, 33)
        paint.textSize = TinyPcTypography.BODY_PX
        drawPixelText(canvas, "START", d(29f), top + d(28f))

        var x = d(93f)
        // Taskbar buttons start at 93 dp and repeat every 88 dp, each 82 dp wide. clickAt uses the
        // same numbers to hit-test them.
        openWindows.forEach { title ->
            paint.color = if (title == activeWindow && title !in minimizedWindows) Color.rgb(83, 111, 127) else Color.rgb(45, 62, 75)
            canvas.drawRoundRect(x, top + d(7f), x + d(82f), top + d(40f), d(4f), d(4f), paint)
            paint.color = Color.rgb(220, 230, 234)
            paint.textSize = TinyPcTypography.SMALL_PX
            drawPixelText(canvas, title, x + d(9f), top + d(28f))
            x += d(88f)
        }
        paint.color = Color.rgb(145, 163, 174)
        paint.textSize = TinyPcTypography.SMALL_PX
        drawPixelText(canvas, "TinyPC OS", right - d(66f), top + d(28f))
    }

    private fun drawContextMenu(canvas: Canvas) {
        val left = d(18f)
        val top = d(48f)
        val right = left + d(168f)
        val bottom = top + d(122f)
        paint.color = Color.rgb(29, 38, 48)
        canvas.drawRoundRect(RectF(left, top, right, bottom), d(6f), d(6f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = d(1f)
        paint.color = Color.rgb(87, 108, 124)
        canvas.drawRoundRect(RectF(left, top, right, bottom), d(6f), d(6f), paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(207, 220, 226)
        paint.textSize = TinyPcTypography.BODY_PX
        drawPixelText(canvas, "Open terminal", left + d(12f), top + d(24f))
        drawPixelText(canvas, "New folder", left + d(12f), top + d(54f))
        drawPixelText(canvas, "Desktop settings", left + d(12f), top + d(84f))
    }

    private fun drawPointer(canvas: Canvas, x: Float, y: Float) {
        val pointerScale = d(0.72f)
        // The offsets here are already multiplied by density, and the matrix then scales by 0.72 ×
        // density around the tip. At density 2, the 21-unit left edge comes out to 21 × 2 × 1.44 ≈
        // 60 px.
        val path = Path().apply {
            moveTo(x, y)
            lineTo(x, y + d(21f))
            lineTo(x + d(6f), y + d(15f))
            lineTo(x + d(12f), y + d(27f))
            lineTo(x + d(16f), y + d(25f))
            lineTo(x + d(10f), y + d(14f))
            lineTo(x + d(19f), y + d(14f))
            close()
        }
        val matrix = Matrix()
        matrix.setScale(pointerScale, pointerScale, x, y)
        path.transform(matrix)
        paint.style = Paint.Style.FILL
        paint.color = Color.BLACK
        canvas.drawPath(path, paint)
        // A thin white stroke drawn over the black fill outlines the arrow so it shows up against
        // dark windows.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = d(0.65f)
        paint.color = Color.WHITE
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the active window's title bar can start a drag. The position lookup cannot
                // be null, because windowHit returns a title only when a position exists for it.
                activeWindow?.let { active -> windowHit(active, event.x, event.y) }?.let {
                    draggingWindow = it
                    val position = positions[it]!!
                    dragOffsetX = event.x - position.first
                    dragOffsetY = event.y - position.second
                }
            }
            MotionEvent.ACTION_MOVE -> draggingWindow?.let { title ->
                positions[title] = max(d(90f), event.x - dragOffsetX) to max(d(42f), event.y - dragOffsetY)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                draggingWindow = null
                // A lift always counts as a left click at that point, including the end of a drag.
                clickAt(event.x, event.y, leftClick = true)
                invalidate()
            }
        }
        return true
    }

    private fun windowHit(title: String, x: Float, y: Float): String? {
        val position = positions[title] ?: return null
        // The hit area is 30 dp tall and runs from the window's left edge to the right edge of the
        // view, so it also covers the close button.
        return if (x in position.first..width.toFloat() && y in position.second..(position.second + d(30f))) {
            title
        } else {
            null
        }
    }

    /**
     * Makes the title open, visible and active, and hides the context menu.
     */
    private fun open(title: String) {
        openWindows += title
        minimizedWindows -= title
        activeWindow = title
        contextMenuVisible = false
    }

    private fun clickAt(x: Float, y: Float, leftClick: Boolean) {
        // Any click that is not a left click only shows the menu. A left click while the menu is
        // showing only hides it, and none of the menu entries runs an action.
        if (!leftClick) {
            contextMenuVisible = true
            return
        }
        if (contextMenuVisible) {
            contextMenuVisible = false
            return
        }
        // The bottom 58 dp is the taskbar. Left of 86 dp is START, which minimizes every window
        // and clears the active one.
        if (y > height - d(58f)) {
            if (x < d(86f)) {
                activeWindow = null
                minimizedWindows += openWindows
            } else {
                var windowX = d(93f)
                openWindows.forEach { window ->
                    if (x in windowX..(windowX + d(82f))) {
                        if (activeWindow == window && window !in minimizedWindows) {
                            minimizedWindows += window
                        } else {
                            minimizedWindows -= window
                            activeWindow = window
                        }
                    }
                    windowX += d(88f)
                }
            }
            return
        }

        // The close button sits in the active window's title bar, wherever it has been dragged.
        val windowTop = positions[activeWindow]?.second ?: d(54f)
        // The close button counts as hit within 52 dp of the view's right edge and 34 dp below the
        // window's top.
        if (activeWindow != null && x > width - d(52f) && y in windowTop..(windowTop + d(34f))) {
            val closing = activeWindow ?: return
            openWindows -= closing
            minimizedWindows -= closing
            // The last title left in insertion order becomes active. It can be a minimized window,
            // which then stays hidden until its taskbar button is clicked.
            activeWindow = openWindows.lastOrNull()
            return
        }
        // Desktop icons react only when no window is active, for example after pressing START.
        if (activeWindow != null) return

        // Icon rows are 78 dp bands, and only y is checked, so a click anywhere across the width
        // at that height opens the icon. A click exactly on a shared edge goes to the upper band,
        // because the first matching case wins.
        when {
            y in d(48f)..d(126f) -> open("Terminal")
            y in d(126f)..d(204f) -> open("Files")
            y in d(204f)..d(282f) -> open("Notes")
            y in d(282f)..d(360f) -> launchBrowser()
        }
    }

    private fun launchBrowser() {
        try {
            // Asks the system to show a fixed web address. If starting the activity throws, the
            // built-in Browser window opens in its place.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")))
        } catch (_: Exception) {
            open("Browser")
        }
    }

    fun clickAtCursor(left: Boolean) {
        // Turns the fractional cursor into pixel coordinates before handing it to the same click
        // logic that touch uses.
        clickAt(cursorX * width, cursorY * height, left)
        invalidate()
    }

    fun setCursorPosition(x: Float, y: Float) {
        // Both axes are clamped to the range 0 to 1, so the pointer cannot leave the view.
        cursorX = min(1f, max(0f, x))
        cursorY = min(1f, max(0f, y))
        invalidate()
    }

    fun moveCursor(direction: String) {
        // Each step moves the cursor 1.8 % of the view size, so "left" from 0.5 gives 0.482. Any
        // other direction string leaves the cursor where it is.
        val step = 0.018f
        setCursorPosition(
            cursorX + if (direction == "left") -step else if (direction == "right") step else 0f,
            cursorY + if (direction == "up") -step else if (direction == "down") step else 0f,
        )
    }

    fun typeText(text: String) {
        draft += text
        invalidate()
    }

    fun backspace() {
        // Removes the last character, which can be a newline added by enter(). An empty draft
        // stays empty.
        draft = draft.dropLast(1)
        invalidate()
    }

    fun enter() {
        draft += "\n"
        invalidate()
    }

    private fun updateBattery() {
        // Registering with a null receiver returns the last sticky battery broadcast without
        // subscribing to later ones.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Example: level 57 on scale 100 gives 57 %, and level 3 on scale 4 gives 75 %. Missing or
        // invalid extras give 0.
        batteryPercent = if (level >= 0 && scale > 0) ((level * 100) / scale).coerceIn(0, 100) else 0
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(clockTick)
        super.onDetachedFromWindow()
    }
}
