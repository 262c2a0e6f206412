package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * A key date of a series: [mint] "P" is Philadelphia / no mark; [label] is unique within the
 * series; [values] maps a grade-tier id to [low, high].
 */
@Serializable
data class KeyDate(
    val year: Int,
    val mint: String,
    val label: String,
    val values: Map<String, List<Double>>,
)
