package com.dalrono.coinvalue.data

/** One row of the hits list. */
data class CoinRow(
    val n: Int,
    val circle: Int?,
    val date: GroupDate?,
    val ident: CoinIdent,
    val bodyId: String?,
    val seriesId: String?,
    /** Alternative series the user can pick between for this row. */
    val seriesOptions: List<Series>,
    val year: Int?,
    val mint: String?,
    val composition: String?,
    val reasons: List<HitReason>,
    val confirmed: Boolean,
    val title: String,
    val subtitle: String,
    val notes: List<String>,
    val hint: DenomHint?,
) {
    /** A confirmed row is always HIGH; otherwise the identification's bucket. */
    val bucket: IdBucket get() = if (confirmed) IdBucket.HIGH else ident.bucket

    /** An unconfirmed row whose identification is only MEDIUM. */
    val probable: Boolean get() = !confirmed && ident.bucket == IdBucket.MEDIUM

    /**
     * A row counts as a hit whenever it carries at least one reason. Confirmation and bucket play
     * no part, so a confirmed HIGH row with an empty reasons list is still not a hit.
     */
    val isHit: Boolean get() = reasons.isNotEmpty()
    /** Only confirmed or HIGH rows with a series and a year can be bulk-added. */
    val canBulkAdd: Boolean get() = (confirmed || ident.bucket == IdBucket.HIGH) && seriesId != null && year != null
}
