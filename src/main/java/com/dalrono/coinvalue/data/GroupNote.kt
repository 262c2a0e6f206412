package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * A note for the years from..to, optionally limited to a denomination and mint.
 */
@Serializable
data class GroupNote(
    val from: Int,
    val to: Int,
    val denom: String? = null,
    val mint: String? = null,
    val text: String,
    val sources: List<String> = emptyList(),
)
