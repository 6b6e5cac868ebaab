/*
 * Robolectric tests that launch MainActivity after a sticky battery broadcast has been sent, then
 * drive it only through its views. They click pixel keys, dispatch key events, and make touches
 * and taps on the desktop and the touchpad with the Screen helpers. Checks read what the desktop
 * draws (texts, positions and paints) or the pixels a view renders. Coordinates are written in dp
 * and converted by d. Each test starts from the fresh activity that start builds.
 */
package dev.pages.tinypc

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What TinyPC does, one test a feature, each through MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var root: View
    private lateinit var desktop: TinyPcDesktopView
    private lateinit var touchpad: TinyPcTouchpadView
    /**
     * Stays 0 until start reads the real density, so d must not be used before then.
     */
    private var density = 0f

    private fun d(value: Float) = value * density

    /**
     * Sticky, so the desktop's battery read finds the broadcast whenever it registers; 45 of 50 is
     * the 90% in the status text, and later 10 of 50 is 20%.
     */
    private fun battery(level: Int, scale: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
    )

    @Before
    fun start() {
        // Sent before setup, so the first status line already shows it.
        battery(45, 50)
        controller.setup()
        root = controller.get().window.decorView
        desktop = root.find<TinyPcDesktopView>().single()
        touchpad = root.find<TinyPcTouchpadView>().single()
        density = app.resources.displayMetrics.density
    }

    private fun tapDesktop(x: Float, y: Float) = desktop.tap(d(x), d(y))
    /**
     * The taskbar row is taken as 28 dp above the desktop's bottom edge, and x is given in dp.
     */
    private fun tapTaskbar(x: Float) = desktop.tap(d(x), desktop.height - d(28f))
    private fun typeKey(keyCode: Int) = controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    /**
     * A font counts as monospaced when a narrow glyph and a wide glyph measure the same width.
     */
    private fun monospaced(paint: Paint) = paint.measureText("i") == paint.measureText("W")

    @Test
    fun startShowsDesktopKeysAndTouchpad() {
        assertTrue(desktop.height > 0 && touchpad.height > 0)
        val keyRow = root.key("ENTER")
        // Checks the vertical order: the desktop, then the key row (the parent of ENTER), then the
        // touchpad.
        assertTrue(desktop.bottom <= (keyRow.parent as View).top && (keyRow.parent as View).bottom <= touchpad.top)
        val drawn = desktop.drawn()
        val texts = drawn.map { it.text }
        listOf("TinyPC", "TERMINAL", "FILES", "NOTES", "BROWSER", "START", "TinyPC OS").forEach { assertTrue(it, it in texts) }
        assertTrue(texts.any { it.startsWith("▰ 90%") })
        // The top bar is drawn in R.font.mona, a monospaced font, where sans-serif's widths differ.
        assertTrue(monospaced(drawn.first { it.text == "TinyPC" }.paint))
        assertFalse(monospaced(Paint().apply { typeface = Typeface.SANS_SERIF }))
    }

    @Test
    fun touchpadSwipeMovesPointerFromWhereItIsClampedToScreen() {
        // Moves the pointer off its starting place first, so the swipe is shown to add to the
        // current position rather than jump.
        root.key("→").performClick()
        val (x, y) = desktop.cursorX to desktop.cursorY
        // The usable pad area is the width less 18 dp and the height less 63 dp; the expected
        // moves below divide by these.
        val padWidth = touchpad.width - d(18f)
        val padHeight = touchpad.height - d(63f)
        val startX = touchpad.width / 2f
        touchpad.touch(MotionEvent.ACTION_DOWN, startX to d(40f))
        touchpad.touch(MotionEvent.ACTION_MOVE, startX + 100f to d(40f) + 50f)
        // A 100 px swipe moves the pointer by 100 / padWidth of the pad, scaled by 1.55 across and
        // by 1.05 down for the 50 px step.
        assertEquals(x + 100f / padWidth * 1.55f, desktop.cursorX, 1e-4f)
        assertEquals(y + 50f / padHeight * 1.05f, desktop.cursorY, 1e-4f)
        // Going almost to the pad's right edge overshoots, and cursorX stops at exactly 1.
        touchpad.touch(MotionEvent.ACTION_MOVE, touchpad.width - d(10f) to d(40f) + 50f)
        assertEquals(1f, desktop.cursorX)
        touchpad.touch(MotionEvent.ACTION_UP, touchpad.width - d(10f) to d(40f) + 50f)
    }

    @Test
    fun leftButtonClicksOnceAtPointerAndRightButtonOpensMenu() {
        // Steps the pointer up until it is within 100 dp of the desktop's top.
        while (desktop.cursorY * desktop.height > d(100f)) root.key("↑").performClick()
        // The buttons lie along the bottom of the pad; 20 dp in from the right edge is the right
        // button and 20 dp in from the left edge is the left button.
        val buttonY = touchpad.height - d(20f)
        touchpad.tap(touchpad.width - d(20f), buttonY)
        assertTrue("Open terminal" in desktop.texts())
        // One press is one click: this one only hides the menu, so Terminal stays closed.
        touchpad.tap(d(20f), buttonY)
        assertFalse("Open terminal" in desktop.texts())
        assertFalse("tinypc@tiny:~$" in desktop.texts())
        // With no menu open, a second left press clicks the desktop at the pointer and opens
        // Terminal.
        touchpad.tap(d(20f), buttonY)
        assertTrue("tinypc@tiny:~$" in desktop.texts())
    }

    @Test
    fun desktopIconsOpenTheirWindowsAndBrowserSendsViewIntent() {
        // The icons are tapped at x 57 dp, each 78 dp below the one before: 90, 168, 246 and 324.
        tapDesktop(57f, 90f)
        assertTrue("tinypc@tiny:~$" in desktop.texts())
        // The taskbar tap at 40 dp hides the open window. Without it the next icon tap would be
        // ignored, since RulesTest shows icons ignore clicks while a window is active.
        tapTaskbar(40f)
        tapDesktop(57f, 168f)
        assertTrue("/home/tinypc" in desktop.texts())
        tapTaskbar(40f)
        tapDesktop(57f, 246f)
        assertTrue("A tiny place to write." in desktop.texts())
        tapTaskbar(40f)
        tapDesktop(57f, 324f)
        // Robolectric records the ACTION_VIEW intent instead of launching anything.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data?.scheme)
        assertFalse("Browser" in desktop.texts())
        // With no app to view the link, the in-view Browser window opens.
        shadowOf(app).checkActivities(true)
        tapDesktop(57f, 324f)
        assertTrue("TinyPC browser shell" in desktop.texts())
    }

    @Test
    fun taskbarStartCloseAndDragManageWindows() {
        tapDesktop(57f, 90f)
        tapTaskbar(40f)
        assertFalse("tinypc@tiny:~$" in desktop.texts())
        tapDesktop(57f, 168f)
        // Files' taskbar entry is at 222 dp: one tap hides Files, a second tap brings it back.
        tapTaskbar(222f)
        assertFalse("/home/tinypc" in desktop.texts())
        tapTaskbar(222f)
        assertTrue("/home/tinypc" in desktop.texts())
        // Terminal's entry at 134 dp brings back the window that the tap at 40 dp hid.
        tapTaskbar(134f)
        assertTrue("tinypc@tiny:~$" in desktop.texts())
        // The close button closes the active Terminal; Files, the last one left, becomes active.
        tapDesktop(411f - 33f, 68f)
        val texts = desktop.texts()
        assertFalse("Terminal" in texts)
        assertTrue("/home/tinypc" in texts)
        // Dragging from (200, 60) dp to (230, 160) dp moves Files 30 dp right and 100 dp down.
        desktop.touch(MotionEvent.ACTION_DOWN, d(200f) to d(60f))
        desktop.touch(MotionEvent.ACTION_MOVE, d(230f) to d(160f))
        desktop.touch(MotionEvent.ACTION_UP, d(230f) to d(160f))
        val path = desktop.drawn().single { it.text == "/home/tinypc" }
        // Each expected value is a sum of dp terms whose middle term is the 30 or 100 dp drag; a 1
        // px difference is allowed.
        assertEquals(d(122f + 30f + 14f), path.x, 1f)
        assertEquals(d(54f + 100f + 56f), path.y, 1f)
        // The close button moves with the dragged window.
        tapDesktop(411f - 33f, 68f + 100f)
        assertFalse("/home/tinypc" in desktop.texts())
    }

    @Test
    fun typingFromKeysAndKeyboardFillsTheDraft() {
        tapDesktop(57f, 90f)
        // Typing o, k, x and then delete leaves "ok". The ENTER key breaks the line, a is typed
        // and BKSP removes it, and the keyboard's Enter breaks the line again.
        typeKey(KeyEvent.KEYCODE_O)
        typeKey(KeyEvent.KEYCODE_K)
        typeKey(KeyEvent.KEYCODE_X)
        typeKey(KeyEvent.KEYCODE_DEL)
        root.key("ENTER").performClick()
        typeKey(KeyEvent.KEYCODE_A)
        root.key("BKSP").performClick()
        typeKey(KeyEvent.KEYCODE_ENTER)
        // Enter breaks the line: the cursor is drawn two lines below "ok".
        val drawn = desktop.drawn()
        val ok = drawn.single { it.text == "ok" }
        assertEquals(ok.y + 2 * ok.paint.fontSpacing, drawn.single { it.text == "_" }.y, 1f)
        tapTaskbar(40f)
        tapDesktop(57f, 246f)
        // Notes shows the "ok" typed in Terminal.
        assertTrue("ok" in desktop.texts())
    }

    @Test
    fun arrowKeysAndDpadStepThePointer() {
        root.key("←").performClick()
        root.key("↑").performClick()
        // One arrow step is 0.018 of the desktop from the 0.5 start: 0.5 − 0.018 = 0.482 on each
        // axis.
        assertEquals(0.482f, desktop.cursorX, 1e-5f)
        assertEquals(0.482f, desktop.cursorY, 1e-5f)
        typeKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        typeKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        root.key("↓").performClick()
        typeKey(KeyEvent.KEYCODE_DPAD_DOWN)
        typeKey(KeyEvent.KEYCODE_DPAD_UP)
        typeKey(KeyEvent.KEYCODE_DPAD_LEFT)
        // Two rights and one left cancel the first left; one down and one up leave the first up
        // undone by the ↓ key, so both axes are back at 0.5.
        assertEquals(0.5f, desktop.cursorX, 1e-5f)
        assertEquals(0.5f, desktop.cursorY, 1e-5f)
    }

    @Test
    fun topBarShowsBatteryAndClockRefreshedEvery30Seconds() {
        val status = desktop.texts().single { it.startsWith("▰") }
        // The status line is the battery level, three spaces, then a clock: one or two hour
        // digits, two minute digits and a word after a space.
        assertTrue(status, Regex("▰ 90% {3}\\d{1,2}:\\d\\d\\s\\S+").matches(status))
        battery(10, 50)
        // The battery is now at 20%, but the status keeps 90% until the 30 s refresh, and 29 s
        // falls just short of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(desktop.texts().any { it.startsWith("▰ 90%") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(desktop.texts().any { it.startsWith("▰ 20%") })
    }

    @Test
    fun keepAliveFollowsSettingsAndLifecycle() {
        val service = KeepAliveService::class.java.name
        // The launch has already started the service once, through the sync in onCreate.
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        root.key("OS").performClick()
        val settings = root.find<PixelTextView>().single { it.contentDescription == "KEEP-ALIVE" }.parent as View
        assertEquals(View.VISIBLE, settings.visibility)
        assertTrue(root.key("OS").isSelected)
        // Destructured in layout order: the keep-alive toggle first, then the wake-lock toggle;
        // both start on.
        val (serviceToggle, wakeLockToggle) = settings.find<PixelKeyButton>()
        assertTrue(serviceToggle.isSelected && wakeLockToggle.isSelected)
        wakeLockToggle.performClick()
        assertFalse(KeepAliveController.isWakeLockEnabled(app) || wakeLockToggle.isSelected)
        // Turning only the wake lock off starts the service again, so it releases the lock.
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        serviceToggle.performClick()
        assertFalse(KeepAliveController.isServiceEnabled(app) || serviceToggle.isSelected)
        // Turning keep-alive off stops the service, and turning it back on starts it again.
        assertEquals(service, shadowOf(app).nextStoppedService.component?.className)
        serviceToggle.performClick()
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        root.key("OS").performClick()
        assertEquals(View.GONE, settings.visibility)
        assertFalse(root.key("OS").isSelected)
        // finish comes before destroy, so isFinishing is true and onDestroy stops the service.
        controller.get().finish()
        controller.pause().stop().destroy()
        assertEquals(service, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun pixelKeysDrawFontBevelsStatesAndIcons() {
        val enter = root.key("ENTER")
        val label = enter.drawn().single()
        assertTrue(monospaced(label.paint))
        assertNotSame(Typeface.MONOSPACE, label.paint.typeface)
        val normal = enter.pixels()
        val middle = enter.height / 2
        // The face colours: the fill at 2 px in from the left, the top bevel on row 1 and the
        // bottom bevel on the second-last row.
        assertEquals(Color.rgb(64, 70, 78), normal.getPixel(2, middle))
        assertEquals(Color.rgb(110, 118, 128), normal.getPixel(enter.width / 2, 1))
        assertEquals(Color.rgb(32, 36, 41), normal.getPixel(enter.width / 2, enter.height - 2))
        enter.isPressed = true
        assertEquals(Color.rgb(38, 43, 49), enter.pixels().getPixel(2, middle))
        val os = root.key("OS")
        os.performClick()
        os.isPressed = true
        // OS is selected after the click, so pressing it shows the selectedPressed fill.
        assertEquals(Color.rgb(26, 82, 70), os.pixels().getPixel(2, middle))
        os.isPressed = false
        val osFace = os.pixels()
        assertEquals(Color.rgb(40, 118, 100), osFace.getPixel(2, middle))
        // The centre pixel is white, from the OS icon drawn over the face.
        assertEquals(Color.WHITE, osFace.getPixel(os.width / 2, middle))
        val menu = root.key("Menu").pixels()
        val column = (0 until menu.height).map { menu.getPixel(menu.width / 2, it) }
        // Exactly 3 × density (truncated) pixels of the centre column are white.
        assertEquals(3 * density.toInt(), column.count { it == Color.WHITE })
        // A colour filter holds on draws after the menu icon's, and setAlpha fades the key.
        val menuKey = root.key("Menu")
        menuKey.background.colorFilter = PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        // Drawn once before the check, so the pixel read comes from a second draw with the filter
        // still in place.
        menuKey.pixels()
        assertEquals(Color.RED, menuKey.pixels().getPixel(2, middle))
        menuKey.background.alpha = 0
        assertEquals(Color.TRANSPARENT, menuKey.pixels().getPixel(2, middle))
        // The settings row's labels keep their default gravity, CENTER_VERTICAL or LEFT: drawn at the left.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0f, root.find<PixelTextView>().first().drawn().single().x)
    }
}
