/*
 * Robolectric tests that build the service and the views directly rather than through
 * MainActivity. The views are laid out at fixed pixel sizes, so coordinates are exact. The tests
 * check that KeepAliveService's wake lock follows the saved setting across starts and destroy, and
 * how touchpad zones and two-finger moves map to callbacks. They also check where PixelTextView
 * puts its text for each gravity, and that desktop icons ignore taps while a window is active.
 */
package dev.pages.tinypc

import android.view.Gravity
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The rules under TinyPC's features: the service's wake lock, touchpad zones, label gravity, window rules. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun keepAliveServiceHoldsWakeLockOnlyWhileItsSettingIsOn() {
        val service = Robolectric.buildService(KeepAliveService::class.java).create()
        // With the setting on, the first start both posts the foreground notification and acquires
        // a lock.
        service.startCommand(0, 1)
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        KeepAliveController.setWakeLockEnabled(app, false)
        service.startCommand(0, 2)
        // The setting is off, so the next start releases the same lock object it had acquired.
        assertFalse(lock.isHeld)
        KeepAliveController.setWakeLockEnabled(app, true)
        service.startCommand(0, 3)
        // Switching the setting back on makes a new lock, so the latest wake lock is read again.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        service.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun touchpadZonesAndSecondFingerMotion() {
        val events = mutableListOf<String>()
        val pad = TinyPcTouchpadView(app).apply {
            // 900 × 600 px; the zone edges below are set in dp through density.
            layout(0, 0, 900, 600)
            onRelativeMove = { dx, dy -> events += "move %.3f %.3f".format(dx, dy) }
            onLeftButtonDown = { events += "left" }
            onRightButtonDown = { events += "right" }
        }
        val density = app.resources.displayMetrics.density
        // The band between the pad and the buttons is neither: no click, no motion.
        val band = 450f to 600 - 53 * density
        pad.touch(MotionEvent.ACTION_DOWN, band)
        pad.touch(MotionEvent.ACTION_MOVE, band.first + 50f to band.second)
        pad.touch(MotionEvent.ACTION_UP, band)
        assertEquals(emptyList<String>(), events)
        // A finger that leaves the pad pauses; coming back starts from where it re-enters.
        pad.touch(MotionEvent.ACTION_DOWN, 450f to 200f)
        pad.touch(MotionEvent.ACTION_MOVE, 450f to 5f)
        pad.touch(MotionEvent.ACTION_MOVE, 300f to 100f)
        pad.touch(MotionEvent.ACTION_MOVE, 300f to 100f)
        pad.touch(MotionEvent.ACTION_UP, 300f to 100f)
        // Coming back at (300, 100) is a fresh start, so the only move reported is the zero step
        // between the two identical points that follow.
        assertEquals(listOf("move 0.000 0.000"), events)
        events.clear()
        // With the right button held, a second finger on the pad moves the pointer until it lifts.
        val button = 800f to 580f
        pad.touch(MotionEvent.ACTION_DOWN, button)
        // The pointer index 1 goes in the action's index bits: a second finger comes down on the
        // pad while the first holds the right button.
        pad.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), button, 300f to 100f)
        // The finger moves (900 − 18 dp) / 1.55 px; divided by the pad width and scaled by 1.55,
        // that is exactly 1.0 across.
        pad.touch(MotionEvent.ACTION_MOVE, button, 300f + (900 - 18 * density) / 1.55f to 100f)
        pad.touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), button, 400f to 100f)
        pad.touch(MotionEvent.ACTION_MOVE, button)
        // Neither the position in the POINTER_UP event nor the button finger's later move alone is
        // reported as motion.
        assertEquals(listOf("right", "move 1.000 0.000"), events)
    }

    @Test
    fun pixelTextViewPlacesLabelByGravity() {
        val label = PixelTextView(app).apply {
            setPixelText("WAKE")
            layout(0, 0, 400, 100)
        }
        // Default gravity, left and vertically centred; the later equality with centre.y shows the
        // vertical part.
        val left = label.drawn().single()
        label.gravity = Gravity.RIGHT or Gravity.TOP
        val right = label.drawn().single()
        val width = right.paint.measureText("WAKE")
        // With RIGHT, x is the 400 px width minus the text width, rounded to a whole pixel; with
        // TOP, the baseline sits at −ascent, rounded.
        assertEquals(Math.rint(400.0 - width).toFloat(), right.x)
        assertEquals(Math.rint(-right.paint.fontMetrics.ascent.toDouble()).toFloat(), right.y)
        label.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        val centre = label.drawn().single()
        // Centring takes half the spare width, rounded, and gives the same baseline as the default
        // gravity.
        assertEquals(Math.rint((400.0 - width) / 2).toFloat(), centre.x)
        assertEquals(centre.y, left.y)
        assertTrue(right.y < left.y)
    }

    @Test
    fun desktopIconsIgnoreClicksWhileAWindowIsActive() {
        val desktop = TinyPcDesktopView(app).apply { layout(0, 0, 1200, 1800) }
        val d = app.resources.displayMetrics.density
        desktop.tap(57 * d, 90 * d)
        // The Files icon tap comes while Terminal is open, so it is ignored: Terminal stays and
        // Files never appears.
        desktop.tap(57 * d, 168 * d)
        val texts = desktop.texts()
        assertTrue("tinypc@tiny:~$" in texts)
        assertFalse("Files" in texts)
    }
}
