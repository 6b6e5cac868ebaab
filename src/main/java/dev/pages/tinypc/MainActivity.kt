/*
 * Builds the whole screen in code as one vertical stack: the desktop view takes the height left
 * over, then a row of pixel keys, a settings row that starts hidden, and a 200 dp touchpad. The
 * touchpad callbacks, the on-screen keys and the hardware keys all call the desktop view's cursor,
 * click and text methods, so the pointer and the typed text live in that view. The two settings
 * toggles write through KeepAliveController and call sync after each change. sync also runs in
 * onCreate and, only when the activity is finishing, in onDestroy.
 */
package dev.pages.tinypc

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout

/** The launcher activity: the desktop on top, a row of pixel keys, the settings row and the touchpad. */
class MainActivity : Activity() {
    private lateinit var desktop: TinyPcDesktopView
    private lateinit var settingsRow: LinearLayout
    /**
     * Read on first use, which happens inside onCreate after the activity has its resources.
     */
    private val density by lazy { resources.displayMetrics.density }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        desktop = TinyPcDesktopView(this)
        val touchpad = TinyPcTouchpadView(this).apply {
            // The touchpad reports offsets, which are added to the desktop's current cursor; the
            // tests show the result stays clamped, for example at 1 on the right edge.
            onRelativeMove = { dx, dy -> desktop.setCursorPosition(desktop.cursorX + dx, desktop.cursorY + dy) }
            onLeftButtonDown = { desktop.clickAtCursor(true) }
            onRightButtonDown = { desktop.clickAtCursor(false) }
        }
        val keys = row(
            key("←") { desktop.moveCursor("left") },
            key("↑") { desktop.moveCursor("up") },
            key("↓") { desktop.moveCursor("down") },
            key("→") { desktop.moveCursor("right") },
            key("BKSP") { desktop.backspace() },
            key("ENTER") { desktop.enter() },
            key("", face(menu = true)) { desktop.clickAtCursor(false) }.apply { contentDescription = "Menu" },
            key("", face(osIcon = BitmapFactory.decodeResource(resources, R.drawable.os_icon))) {
                // GONE takes the row out of the layout, so the weighted desktop gets that height
                // back.
                settingsRow.visibility = if (settingsRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                // The OS key shows its selected face while the settings row is open; the state is
                // read after the change.
                it.isSelected = settingsRow.visibility == View.VISIBLE
            }.apply { contentDescription = "OS" },
        )
        // Built after the keys, but the OS key's handler reads settingsRow only when tapped, so
        // the lateinit field is set by then.
        settingsRow = row(
            label("KEEP-ALIVE"),
            toggle(KeepAliveController::isServiceEnabled, KeepAliveController::setServiceEnabled),
            label("WAKE LOCK"),
            toggle(KeepAliveController::isWakeLockEnabled, KeepAliveController::setWakeLockEnabled),
        ).apply { visibility = View.GONE }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(20, 24, 28))
            // Height 0 with weight 1 gives the desktop all the height the keys, the settings row
            // and the touchpad leave.
            addView(desktop, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(keys)
            addView(settingsRow)
            addView(touchpad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200f)))
        })
        // Run at every creation; the test sees KeepAliveService started here.
        KeepAliveController.sync(this, true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DEL -> desktop.backspace()
            KeyEvent.KEYCODE_ENTER -> desktop.enter()
            KeyEvent.KEYCODE_DPAD_LEFT -> desktop.moveCursor("left")
            KeyEvent.KEYCODE_DPAD_UP -> desktop.moveCursor("up")
            KeyEvent.KEYCODE_DPAD_DOWN -> desktop.moveCursor("down")
            KeyEvent.KEYCODE_DPAD_RIGHT -> desktop.moveCursor("right")
            else -> {
                val char = event.unicodeChar
                // unicodeChar is 0 for keys with no printable character, and control characters
                // are excluded too; both go to the default handling and return its result, so only
                // the keys listed above and printable characters are consumed.
                if (char == 0 || Character.isISOControl(char)) return super.onKeyDown(keyCode, event)
                // Character.toChars gives a surrogate pair for a code point above U+FFFF, so one
                // key press can type two UTF-16 chars.
                desktop.typeText(String(Character.toChars(char)))
            }
        }
        return true
    }

    override fun onDestroy() {
        // isFinishing is false when the activity is recreated for a configuration change, so only
        // a real exit syncs with false; the test sees the service stopped after finish and
        // destroy.
        if (isFinishing) KeepAliveController.sync(this, false)
        super.onDestroy()
    }

    /**
     * Truncates to whole pixels: with a density of 2.625, dp(46f) is 120.75, which becomes 120.
     */
    private fun dp(value: Float) = (value * density).toInt()

    private fun row(vararg views: View) = LinearLayout(this).apply {
        // Each child gets width 0 and weight 1, so the views share the row's width equally, each
        // 46 dp tall with 2 dp margins.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, dp(46f), 1f).apply { setMargins(dp(2f), dp(2f), dp(2f), dp(2f)) }) }
    }

    /**
     * Each Colors holds three values; the pixel test reads the first at the middle of the left
     * side, the second at the top edge and the third at the bottom edge.
     */
    private fun face(menu: Boolean = false, osIcon: Bitmap? = null) = BeveledKeyDrawable(
        density,
        normal = BeveledKeyDrawable.Colors(Color.rgb(64, 70, 78), Color.rgb(110, 118, 128), Color.rgb(32, 36, 41)),
        pressed = BeveledKeyDrawable.Colors(Color.rgb(38, 43, 49), Color.rgb(28, 32, 36), Color.rgb(84, 90, 98)),
        selected = BeveledKeyDrawable.Colors(Color.rgb(40, 118, 100), Color.rgb(91, 190, 165), Color.rgb(20, 66, 56)),
        selectedPressed = BeveledKeyDrawable.Colors(Color.rgb(26, 82, 70), Color.rgb(16, 52, 44), Color.rgb(60, 140, 120)),
        drawMenuIcon = menu,
        drawOsIcon = osIcon != null,
        osIcon = osIcon,
    )

    /**
     * The default background is evaluated on each call, so no two keys share one drawable or its
     * state.
     */
    private fun key(text: String, background: BeveledKeyDrawable = face(), onTap: (PixelKeyButton) -> Unit) =
        PixelKeyButton(this).apply {
            setPixelText(text)
            setPixelTextSize(TinyPcTypography.BODY_PX)
            this.background = background
            // onTap receives the button itself, so a handler can change that button's selection or
            // label.
            setOnClickListener { onTap(this) }
        }

    private fun label(text: String) = PixelTextView(this).apply {
        setPixelText(text)
        setPixelTextSize(TinyPcTypography.SMALL_PX)
    }

    /** A key whose face is selected while its setting is on; a tap flips the setting and syncs at once. */
    private fun toggle(isOn: (Context) -> Boolean, setOn: (Context, Boolean) -> Unit): PixelKeyButton {
        // Reads the stored setting each time, so the label and selection match what was saved
        // rather than a local copy.
        fun PixelKeyButton.show() {
            isSelected = isOn(this@MainActivity)
            setPixelText(if (isSelected) "ON" else "OFF")
        }
        return key("") {
            // Here this is the activity. The handler writes the inverse of the stored value, and
            // sync applies it at once before the label is refreshed.
            setOn(this, !isOn(this))
            KeepAliveController.sync(this, true)
            it.show()
        }.apply { show() }
    }
}
