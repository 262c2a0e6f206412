/*
 * Serializable record of a mint; omitted flags default to active and non-colonial.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class Mint(
    val id: String,
    val name: String,
    val markShown: String,
    val active: Boolean = true,
    val colonial: Boolean = false,
)
