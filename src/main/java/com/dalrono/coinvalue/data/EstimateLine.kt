package com.dalrono.coinvalue.data

/** One labeled dollar range in the final estimate. */
data class EstimateLine(
    val label: String,
    val low: Double,
    val high: Double,
    val note: String? = null,
)
