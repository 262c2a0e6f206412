package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * A grade on the Sheldon scale.
 */
@Serializable
data class Grade(
    val code: String,
    val sheldon: Int,
    val tier: String,
    val name: String,
    val hint: String,
)
