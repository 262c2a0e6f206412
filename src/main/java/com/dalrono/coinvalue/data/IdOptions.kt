package com.dalrono.coinvalue.data

/**
 * Which evidence an identification may use. [sigma], when set, overrides
 * [CoinSpecs.measurementSigma] and must be above 0.
 */
data class IdOptions(
    val useSize: Boolean = true,
    val useColor: Boolean = true,
    val useOcr: Boolean = true,
    val useYear: Boolean = true,
    val sigma: Double? = null,
)
