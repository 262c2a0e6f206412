package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

/** A body from the catalogue. */
@Serializable
data class BodySpec(
    val id: String,
    val label: String,
    val short: String = "?",
    val diameterMm: Double,
    val prior: Double,
    val series: List<String>,
    // Default composition mix by metal name (resolved to [Metal] via Metal.of(String)).
    val colors: Map<String, Double>,
    val extraSigma: Double = 0.0,
    // Year-dependent composition. When the year is known, the first span covering it supplies the mix; when it
    // isn't, we fall back to [colorsYearUnknown] (or the flat [colors]).
    val colorsByYear: List<ColorSpan> = emptyList(),
    val colorsYearUnknown: Map<String, Double>? = null,
) {
    /** The composition mix to use for a known year (span containing it) or, when null, the year-unknown mix. */
    fun colorMix(year: Int?): Map<Metal, Double> {
        val raw: Map<String, Double> = when {
            // Spans are tried in list order with inclusive bounds. A known year outside every span
            // falls back to the flat colors, never to colorsYearUnknown.
            year != null -> colorsByYear.firstOrNull { year in it.from..it.to }?.mix ?: colors
            else -> colorsYearUnknown ?: colors
        }
        // When two names resolve to the same metal, the later entry's share replaces the earlier
        // one instead of being added to it.
        return raw.mapKeys { Metal.of(it.key) }
    }
}
