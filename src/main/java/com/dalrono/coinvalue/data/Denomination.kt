package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class Denomination(
    val id: String,
    val name: String,
    val face: Double,
    val series: List<Series>,
    val errorProxy: ErrorProxy? = null,
    /** Catalogue section this denomination belongs to; "us" when absent. */
    val era: String = "us",
) {
    /**
     * Exact, case-sensitive match, so the "us" default or any other value is not colonial.
     */
    val isColonial: Boolean get() = era == "colonial"
}
