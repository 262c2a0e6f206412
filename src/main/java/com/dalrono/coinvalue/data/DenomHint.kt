/*
 * Immutable value that pairs a denomId and a nullable seriesId with a Double confidence and a
 * phrase.
 */
package com.dalrono.coinvalue.data

data class DenomHint(
    val denomId: String,
    val seriesId: String?,
    val confidence: Double,
    val phrase: String,
)
