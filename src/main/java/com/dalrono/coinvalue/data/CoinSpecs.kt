/*
 * Carries numeric tuning settings, excluded series names and body specs as one serializable value.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates any omitted key.
 */
@Serializable
data class CoinSpecs(
    val version: String = "",
    val measurementSigma: Double = 0.035,
    val scalePriorPower: Double = 0.3,
    val sizeTailWeight: Double = 0.25,
    val sizeTailScale: Double = 2.5,
    val highAt: Double = 0.85,
    val mediumAt: Double = 0.60,
    val other: OtherSpec = OtherSpec(),
    val excludedSeries: List<String> = emptyList(),
    val bodies: List<BodySpec> = emptyList(),
)
