/*
 * A serializable pair of a denomination string and a numeric factor.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorProxy(
    val denom: String,
    val factor: Double,
)
