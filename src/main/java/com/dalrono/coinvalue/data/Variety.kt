/*
 * Serializable record of one variety, tied to a series, year, mint and error id, with value lists
 * per key.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * The two nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class Variety(
    val id: String,
    val seriesId: String,
    val year: Int,
    val mint: String,
    val errorId: String,
    val name: String,
    val howToSpot: String,
    val values: Map<String, List<Double>>,
    val design: String? = null,
    val lookalikeNote: String? = null,
)
