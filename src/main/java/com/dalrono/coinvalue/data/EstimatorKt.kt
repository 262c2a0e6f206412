@file:JvmName("EstimatorKt")

package com.dalrono.coinvalue.data

/**
 * 1500.0 gives "$1,500", 12.4 gives "$12" and 3.456 gives "$3.46".
 */
fun formatUsd(v: Double): String = when {
    v >= 1000 -> "$" + "%,.0f".format(v)
    v >= 10 -> "$" + "%.0f".format(v)
    else -> "$" + "%.2f".format(v)
}
