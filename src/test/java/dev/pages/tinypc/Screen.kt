/*
 * Helpers the tests use to walk a view tree, send made-up MotionEvents and capture what a view
 * renders. drawn renders the view into a new bitmap through a Canvas that records each drawText
 * call with a copy of its Paint. pixels renders the same way and returns the bitmap.
 */
package dev.pages.tinypc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/** Test helpers: find the app's views, touch them as a finger does and record what they draw. */
fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

/**
 * all lists a view before its children, depth first, so results follow layout order; the tests'
 * destructuring relies on this.
 */
inline fun <reified T : View> View.find(): List<T> = all().filterIsInstance<T>()

/**
 * single throws unless exactly one key has that contentDescription.
 */
fun View.key(name: String) = find<PixelKeyButton>().single { it.contentDescription == name }

/** One event with a finger at each point, the first with pointer id 0. */
fun View.touch(action: Int, vararg points: Pair<Float, Float>) {
    val ids = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
    // Every pointer goes in one event with time 0, meta state 0 and precision 1; POINTER_DOWN and
    // POINTER_UP actions must already carry their pointer index bits.
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.size, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

fun View.tap(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x to y)
    touch(MotionEvent.ACTION_UP, x to y)
}

class Drawn(val text: String, val x: Float, val y: Float, val paint: Paint)

/**
 * A new blank bitmap on each call, at the view's current laid-out size; a view with zero width or
 * height makes createBitmap throw.
 */
fun View.bitmap(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

fun View.drawn(): List<Drawn> = mutableListOf<Drawn>().also { drawn ->
    draw(object : Canvas(bitmap()) {
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            // Copies the Paint, because the view may change the one it passed after this call
            // returns.
            drawn += Drawn(text, x, y, Paint(paint))
            super.drawText(text, x, y, paint)
        }
    })
}

fun View.texts() = drawn().map { it.text }

fun View.pixels(): Bitmap = bitmap().also { draw(Canvas(it)) }
