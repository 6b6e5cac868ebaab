/*
 * Fixed text sizes in pixels, ranging from a small base up to titles.
 */
package dev.pages.tinypc

object TinyPcTypography {
    const val BASE_PX = 10f
    const val TITLE_PX = 40f
    const val BODY_PX = 30f
    const val SMALL_PX = 20f
}
