package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * A span from `from` to `to` together with its metal mix.
 */
@Serializable
data class ColorSpan(
    val from: Int,
    val to: Int,
    val mix: Map<String, Double>, // metal name -> weight
)
