package com.dalrono.coinvalue.data

/**
 * Inputs needed to estimate a coin's value:
 *  • [gradeCode]   — the estimated grade
 *  • [keyDateLabel]— the key-date label, if any
 *  • [varietyId]   — the selected variety, if any
 *  • [errorIds]    — the selected errors
 *  • [gradeSet]    — false ⇒ the grade has not been set yet
 *
 * [denomId]/[seriesId]/[year]/[mint] identify the coin.
 */
data class CoinInput(
    val denomId: String,
    val seriesId: String,
    val year: Int,
    val mint: String,
    val gradeCode: String,
    val keyDateLabel: String? = null,
    val varietyId: String? = null,
    val errorIds: List<String> = emptyList(),
    /** Whether the user has chosen a grade. */
    val gradeSet: Boolean = true,
)
