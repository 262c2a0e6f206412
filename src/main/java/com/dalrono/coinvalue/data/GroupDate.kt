package com.dalrono.coinvalue.data

/**
 * One date candidate inside a group.
 */
data class GroupDate(
    val year: Int,
    /** Mint letter, or null when none was read. */
    val mint: String?,
    val mintConfidence: Double,
    val confidence: Double,
    val box: Box,
    val evidence: String,
    val reads: Int,
    val denomHint: DenomHint?,
    val alternatives: List<Int>,
    val reasons: List<HitReason>,
    val score: Double,
    val circle: Int? = null,
    val manual: Boolean = false,
) {
    /**
     * A candidate counts as a hit only when at least one reason is recorded; score and confidence
     * play no part here.
     */
    val isHit: Boolean get() = reasons.isNotEmpty()

    /** Display label: "1937" for P-mint, "1955-D"/"1943-S" for D/S. */
    val label: String get() = "$year${mint?.takeIf { it != "P" }?.let { "-$it" } ?: ""}"
}
