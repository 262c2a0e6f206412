package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * A coin that is easily mistaken for other coins, with notes on how to tell them apart
 * and what it is worth.
 */
@Serializable
data class Lookalike(
    val id: String,
    val name: String,
    val mistakenFor: List<String> = emptyList(),
    val whatItLooksLike: String,
    val howToTell: String,
    val value: String
)
