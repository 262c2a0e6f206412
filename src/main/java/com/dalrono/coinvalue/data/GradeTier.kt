/*
 * Serializable tier record that pairs an id and display name with a numeric error factor.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class GradeTier(
    val id: String,
    val name: String,
    val errorFactor: Double,
)
