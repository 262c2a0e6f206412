package com.dalrono.coinvalue.data

import kotlin.math.atan2
import kotlin.math.hypot

/** Colour feature in L/a/b coordinates with a quality score and an optional note. */
data class ColorFeature(
    val l: Double,
    val a: Double,
    val b: Double,
    val quality: Double,
    val note: String = "",
    val relative: Boolean = false,
) {
    /**
     * Example: a=3, b=4 gives chroma 5.
     */
    val chroma: Double get() = hypot(a, b)
    /**
     * Range is -180 to 180; b<0 gives negative hues.
     */
    val hueDeg: Double get() = Math.toDegrees(atan2(b, a))
}
