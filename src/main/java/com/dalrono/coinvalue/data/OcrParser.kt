package com.dalrono.coinvalue.data

/**
 * Bounds are inclusive: exactly 0.80 reads High, exactly 0.55 reads Medium.
 */
fun confidenceLabel(c: Double): String =
    when {
        c >= 0.80 -> "High"
        c >= 0.55 -> "Medium"
        else -> "Low"
    }
