/*
 * An axis-aligned rectangle with an optional measured text height; its derived center and size
 * drive distance, hit testing and a character-size estimate.
 */
package com.dalrono.coinvalue.data

import kotlin.math.hypot

data class Box(
    val left: Float, val top: Float, val right: Float, val bottom: Float,

    val textHeight: Float? = null
) {
    val cx get() = (left + right) / 2
    val cy get() = (top + bottom) / 2
    val width get() = right - left
    val height get() = bottom - top

    val charSize: Float
        get() {
            // A positive textHeight is capped by the shorter side, else the shorter side is used,
            // floored at 1: a 40x10 box with textHeight 14 gives 10.
            val h = textHeight?.takeIf { it > 0 }?.let { minOf(it, minOf(width, height)) }
                ?: minOf(width, height)
            return maxOf(1f, h)
        }

    fun distanceTo(o: Box): Double = hypot((cx - o.cx).toDouble(), (cy - o.cy).toDouble())

    fun contains(x: Float, y: Float, pad: Float = 0f): Boolean =
        x in (left - pad)..(right + pad) && y in (top - pad)..(bottom + pad)
}
