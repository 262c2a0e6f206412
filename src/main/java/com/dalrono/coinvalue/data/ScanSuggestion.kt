package com.dalrono.coinvalue.data

/**
 * Suggestions derived from the readings, reconciled against the catalog. [notes] explains anything
 * surprising, e.g. a year no series covers or a mint letter that mint never struck.
 */
data class ScanSuggestion(
    val year: Int?,
    val yearConfidence: Double,
    val denomId: String?,
    val denomConfidence: Double,
    val denomReason: String?,
    val seriesId: String?,
    val seriesConfidence: Double,
    val mint: String?,
    val mintConfidence: Double,
    val mintReason: String?,
    val notes: List<String>,
)
