package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class CoinError(
    val id: String,
    val name: String,
    val category: String,
    val illustration: String,
    val description: String,
    val howToSpot: String,
    val lookalikes: String = "",
    val ranges: Map<String, List<Double>>, // denomId -> value range
    val rangeNote: String? = null,
    val denominations: List<String>? = null, // if restricted; otherwise the keys of ranges
    val checklist: List<String> = emptyList(),
    val lookalikeIds: List<String> = emptyList(), // cross-references to other entries
    val minYear: Int? = null, // if set, only applies to coins >= this year
    val maxYear: Int? = null, // if set, only applies to coins <= this year
    val seriesIds: List<String>? = null, // if set, only applies to these series
) {
    fun appliesTo(denomId: String, seriesId: String? = null, year: Int? = null): Boolean {
        // An explicit denominations list wins over the range keys; an empty list makes the entry
        // apply to nothing.
        val dens = denominations ?: ranges.keys.toList()
        if (denomId !in dens) return false
        // A null seriesId passes even when seriesIds restricts the entry, so an unknown series
        // never excludes it.
        if (seriesId != null && seriesIds != null && seriesId !in seriesIds) return false
        // Year bounds are inclusive, and a null year skips both checks.
        if (year != null && minYear != null && year < minYear) return false
        if (year != null && maxYear != null && year > maxYear) return false
        return true
    }
}
