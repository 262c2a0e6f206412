package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/**
 * A saved coin with its identification details and estimated value range
 * (`estLow`..`estHigh`). `source` defaults to "identify"; `idConfidence` and
 * `idVersion` are null when absent.
 */
@Serializable
data class SavedCoin(
    val id: String,
    val createdAt: Long,
    val denomId: String,
    val seriesId: String,
    val year: Int,
    val mint: String,
    val gradeCode: String? = null,
    val keyDateLabel: String? = null,
    val varietyId: String? = null,
    val errorIds: List<String> = emptyList(),
    val notes: String = "",
    val photoPaths: List<String> = emptyList(),
    val estLow: Double,
    val estHigh: Double,
    val seedVersion: String,
    val source: String = "identify",
    val idConfidence: String? = null,
    val idVersion: String? = null,
)
