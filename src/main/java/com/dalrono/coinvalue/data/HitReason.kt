/*
 * Pairs a HitKind with its text; denomId and seriesId may be null.
 */
package com.dalrono.coinvalue.data

data class HitReason(
    val kind: HitKind,
    val text: String,
    val denomId: String? = null,
    val seriesId: String? = null,
)
