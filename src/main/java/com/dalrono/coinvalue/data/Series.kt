package com.dalrono.coinvalue.data

import kotlinx.serialization.Serializable

@Serializable
data class Series(
    val id: String,
    val name: String,
    val yearStart: Int,
    val yearEnd: Int,
    val mints: List<String>,
    val mintMarkLocation: String = "",
    val notes: String? = null,
    val base: Map<String, List<Double>>,
    val silver: Double? = null,
    val silverYears: List<Int>? = null,
    val silverBase: Map<String, List<Double>>? = null,
    val keyDates: List<KeyDate> = emptyList(),
    val mintYears: Map<String, List<Int>>? = null,
    val notMintedYears: List<List<Int>>? = null,
    val designs: List<String>? = null,
    val mintMarkSides: List<YearSide> = emptyList(),
    val dateSides: List<YearSide> = emptyList(),
    val attribution: String? = null,
    val warning: String? = null,
    val undated: Boolean = false,
    val compositions: List<Composition> = emptyList(),
) {
    /**
     * Composition label for an issue. Among the compositions covering [year], one listing
     * [mint] wins; otherwise the first one that names no mints is used.
     *
     * Without a year, a label is returned only when all compositions share the same one.
     */
    fun compositionFor(year: Int?, mint: String?): String? {
        // No compositions, or two differing labels, gives null.
        if (year == null) return compositions.map { it.label }.distinct().singleOrNull()
        val cover = compositions.filter { year in it.from..it.to }
        // A composition listing the mint wins even when a mint-agnostic one comes earlier. A
        // composition with null mints never matches here.
        if (mint != null) cover.firstOrNull { it.mints?.contains(mint) == true }?.let { return it.label }
        // Null and empty mint lists both count as mint-agnostic. A year outside every range gives
        // null.
        return cover.firstOrNull { it.mints.isNullOrEmpty() }?.label
    }

    /** Mint-mark side for an issue, taken from [mintMarkSides]. */
    fun mintMarkSide(year: Int?): String? = sideFor(mintMarkSides, year)

    /** Side bearing the date for an issue; obverse unless [dateSides] says otherwise. */
    fun dateSide(year: Int?): String = sideFor(dateSides, year) ?: "obverse"

    /** Side of the entry whose range contains [year], falling back to the first entry. */
    private fun sideFor(list: List<YearSide>, year: Int?): String? =
        if (year != null) (list.firstOrNull { year in it.from..it.to } ?: list.firstOrNull())?.side
        else list.firstOrNull()?.side

    fun covers(year: Int) = year in yearStart..yearEnd

    /**
     * Inclusive pairs, e.g. [1916, 1920] covers 1916 through 1920. Entries without exactly two
     * elements are skipped.
     */
    fun notMinted(year: Int) = notMintedYears?.any { it.size == 2 && year in it[0]..it[1] } ?: false

    /** Mints issuing for [year]: those without a year window, or whose window contains it. */
    fun mintsFor(year: Int): List<String> = mints.filter { m ->
        val r = mintYears?.get(m) ?: return@filter true
        // A window without exactly two entries leaves the mint out for every year, while a mint
        // absent from mintYears is always kept.
        r.size == 2 && year in r[0]..r[1]
    }

    /** Uses the [silverYears] range when given; otherwise any series with a [silver] value counts. */
    fun isSilverYear(year: Int) =
        silverYears?.let { it.size == 2 && year in it[0]..it[1] } ?: (silver != null)
}
