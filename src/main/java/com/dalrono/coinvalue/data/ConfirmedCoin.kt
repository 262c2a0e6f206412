package com.dalrono.coinvalue.data

/**
 * A confirmed coin: the coin body plus, optionally, its year, mint and series.
 */
data class ConfirmedCoin(
    val bodyId: String,
    val year: Int? = null,
    val mint: String? = null,
    val seriesId: String? = null,
)
