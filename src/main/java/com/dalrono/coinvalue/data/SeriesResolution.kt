package com.dalrono.coinvalue.data

/**
 * The output of the series-disambiguation step. Same date + denomination can
 * resolve to more than one design, so this holds the design(s) that fit, the
 * composition if it can be decided, and any notes for the user.
 */
data class SeriesResolution(
    val series: List<Series>,
    val composition: String?,     // shared by every candidate, or null
    val notes: List<String>,
) {
    /**
     * Null when zero or several designs remain; only a single surviving candidate gives a value.
     */
    val single: Series? get() = series.singleOrNull()
}
