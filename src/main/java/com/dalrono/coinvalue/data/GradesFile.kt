/*
 * Serializable top-level container that holds a list of grade tiers and a list of grades together.
 */
package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class GradesFile(
    val tiers: List<GradeTier>,
    val grades: List<Grade>,
)
