package dev.pages.tinypc

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: runs MainActivity in its host, Robolectric, and saves the screen it shows to
 * target/tinypc-screen.png. Kept out of the default test run (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
class TinyPcStart {
    @Test
    fun start() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        File("target/tinypc-screen.png").outputStream().use { screen.pixels().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("TinyPC's screen: target/tinypc-screen.png")
    }
}
