package com.dalrono.coinvalue.data

import kotlin.math.cbrt
import kotlin.math.pow

/** CIELAB (D65) from sRGB colours; linear channels are on a 0..1 scale. */
object Lab {
    private const val XN = 0.95047
    private const val YN = 1.0
    private const val ZN = 1.08883

    /** Linear-light [R, G, B] in 0..1 of an sRGB colour; the alpha byte is ignored. */
    fun linear(argb: Int): DoubleArray = doubleArrayOf(
        decode((argb shr 16) and 0xFF), decode((argb shr 8) and 0xFF), decode(argb and 0xFF),
    )

    /** [L*, a*, b*] of linear RGB; inputs above 1 are allowed. */
    fun fromLinear(r: Double, g: Double, b: Double): DoubleArray {
        val x = 0.4124564 * r + 0.3575761 * g + 0.1804375 * b
        val y = 0.2126729 * r + 0.7151522 * g + 0.0721750 * b
        val z = 0.0193339 * r + 0.1191920 * g + 0.9503041 * b
        val fx = f(x / XN); val fy = f(y / YN); val fz = f(z / ZN)
        return doubleArrayOf(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz))
    }

    fun fromRgb(argb: Int): DoubleArray = linear(argb).let { fromLinear(it[0], it[1], it[2]) }

    private fun decode(c: Int): Double {
        val v = c / 255.0
        return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }

    private fun f(t: Double): Double =
        if (t > 216.0 / 24389) cbrt(t) else (24389.0 / 27 * t + 16) / 116
}
