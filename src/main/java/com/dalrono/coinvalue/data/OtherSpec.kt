/*
 * Serializable settings with defaults: prior 0.02, and minMm to maxMm spanning 12.0 to 42.0.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class OtherSpec(
    val prior: Double = 0.02,
    val minMm: Double = 12.0,
    val maxMm: Double = 42.0,
)
