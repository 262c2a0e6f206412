package com.dalrono.coinvalue.data

/** Result of identifying one coin. */
data class CoinIdent(
    val ranked: List<BodyP>,        // best first
    val bucket: IdBucket,
    /** Evidence lines explaining the result. */
    val evidence: List<String>,
    val colorConflict: String? = null,
    val anchored: Boolean = false,
) {
    /**
     * Throws if `ranked` is empty.
     */
    val top: BodyP get() = ranked.first()
    /**
     * Null for an UNKNOWN bucket or an "other" top result, even with high p.
     */
    val answer: String? get() = if (bucket == IdBucket.UNKNOWN || top.bodyId == CoinIdentifier.OTHER) null else top.bodyId
    val confidence: Double get() = top.p
}
