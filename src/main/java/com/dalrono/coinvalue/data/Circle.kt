/*
 * A detected coin circle with quality factors; sizeTrust multiplies coverage by the in-frame
 * fraction.
 */
package com.dalrono.coinvalue.data

import kotlin.math.hypot

data class Circle(
    val cx: Float, val cy: Float, val r: Float,
    val coverage: Float = 1f,
    val score: Float = 1f,
    val inFrame: Float = 1f
) {
    /**
     * Under 97% inside the frame counts as cut off.
     */
    val partial get() = inFrame < 0.97f

    val sizeTrust get() = coverage * inFrame

    fun distanceTo(x: Float, y: Float): Float = hypot((x - cx).toDouble(), (y - cy).toDouble()).toFloat()

    fun contains(x: Float, y: Float, slack: Float = 1.05f): Boolean = distanceTo(x, y) <= r * slack

    /**
     * Positional copy keeps coverage, score and inFrame.
     */
    fun scaled(f: Float) = copy(cx * f, cy * f, r * f)
}
