package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * The [side] for the range of years from [from] to [to].
 */
@Serializable
data class YearSide(
    val from: Int,
    val to: Int,
    val side: String,
)
