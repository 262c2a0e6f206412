package com.dalrono.coinvalue.data

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * In-memory reference data, loaded from bundled JSON seed files.
 */
class Seed(
    val meta: SeedMeta,
    val denominations: List<Denomination>,
    val mints: List<Mint>,
    val grades: GradesFile,
    val errors: List<CoinError>,
    val varieties: List<Variety>,
    val lookalikes: List<Lookalike> = emptyList(),
    val ocrHints: OcrHints = OcrHints(),
    val groupScan: GroupScanSeed = GroupScanSeed(),
    val coinSpecs: CoinSpecs = CoinSpecs()
) {
    /**
     * Built once at construction, in denomination order and then series order.
     */
    val allSeries: List<Series> = denominations.flatMap { it.series }

    /** Ids of every series that belongs to a colonial denomination. */
    private val colonialSeriesIds: Set<String> =
        denominations.filter { it.isColonial }.flatMap { d -> d.series.map { it.id } }.toSet()

    /**
     * Recomputed on every access.
     */
    val colonialSeries: List<Series> get() = allSeries.filter { isColonialSeries(it.id) }

    /** True for series that belong to a colonial denomination. */
    fun isColonialSeries(seriesId: String): Boolean = seriesId in colonialSeriesIds

    /** Denominations of one coin family: the colonial ones or the others. */
    fun denominationsFor(colonial: Boolean): List<Denomination> =
        denominations.filter { it.isColonial == colonial }

    /** Plain-language mint label: "P" reads as no mark, a colonial mint
     *  shows its full name, any other id is shown as it is. */
    fun mintLabel(id: String): String =
        if (id == "P") "P / no mark"
        else mint(id)?.takeIf { it.colonial }?.name ?: id

    /**
     * first throws NoSuchElementException for an unknown id, so callers must pass ids taken from
     * this seed. The same holds for series, grade, tier, error and variety.
     */
    fun denom(id: String): Denomination = denominations.first { it.id == id }
    fun series(id: String): Series = allSeries.first { it.id == id }

    /** Denomination that contains the given series. */
    fun denomOfSeries(seriesId: String): Denomination =
        denominations.first { d -> d.series.any { it.id == seriesId } }

    /**
     * Unlike the lookups that throw, this returns null for an unknown id.
     */
    fun mint(id: String): Mint? = mints.firstOrNull { it.id == id }

    fun grade(code: String): Grade = grades.grades.first { it.code == code }
    fun tier(id: String): GradeTier = grades.tiers.first { it.id == id }
    fun error(id: String): CoinError = errors.first { it.id == id }
    fun variety(id: String): Variety = varieties.first { it.id == id }
    /**
     * Returns null for an unknown id, so lookalikesFor drops dangling lookalikeIds.
     */
    fun lookalike(id: String): Lookalike? = lookalikes.firstOrNull { it.id == id }

    /**
     * A denomination with an errorProxy borrows another denomination's error tables and scales
     * them by its factor. Without a proxy it uses its own id and a factor of 1.0.
     */
    fun errorDenom(denomId: String): Pair<String, Double> {
        val p = denom(denomId).errorProxy
        return if (p != null) p.denom to p.factor else denomId to 1.0
    }

    /** Price range for an error on a given denomination, applying the
     *  proxy factor. Null if there is no table for it or the table has
     *  fewer than two values. */
    fun errorRange(err: CoinError, denomId: String): Pair<Double, Double>? {
        // With a proxy factor of 0.5 and a table of [10, 40], this returns 5.0 to 20.0. Only the
        // first two values are read; any further values are ignored.
        val (d, f) = errorDenom(denomId)
        val r = err.ranges[d] ?: return null
        return if (r.size >= 2) r[0] * f to r[1] * f else null
    }

    /** Series covering a given year, limited to one denomination when
     *  its id is given. */
    fun seriesForYear(denomId: String?, year: Int): List<Series> {
        // An unknown denomId throws rather than falling back to all series.
        val candidates = if (denomId != null) denom(denomId).series else allSeries
        return candidates.filter { it.covers(year) }
    }

    /** Errors that apply to a coin in context; the denomination is
     *  resolved through its error proxy first. */
    fun errorsFor(denomId: String, seriesId: String? = null, year: Int? = null): List<CoinError> {
        // The proxy denomination's id is matched here, not the one passed in.
        val d = errorDenom(denomId).first
        return errors.filter { it.appliesTo(d, seriesId, year) }
    }

    /** Exact year match; undated series accept any year their range covers. */
    private fun yearMatches(seriesId: String, wanted: Int, year: Int): Boolean =
        wanted == year || (series(seriesId).undated && series(seriesId).covers(year))

    /** Varieties matching a coin's series, year and mint. */
    fun varietiesFor(seriesId: String, year: Int, mint: String): List<Variety> =
        varieties.filter { it.seriesId == seriesId && yearMatches(seriesId, it.year, year) && it.mint == mint }

    /** Key dates of a series matching a coin's year and mint. */
    fun keyDatesFor(seriesId: String, year: Int, mint: String): List<KeyDate> =
        series(seriesId).keyDates.filter { yearMatches(seriesId, it.year, year) && it.mint == mint }

    /** Varieties linked to a specific error. */
    fun varietiesForError(errorId: String): List<Variety> =
        varieties.filter { it.errorId == errorId }

    /** Lookalikes for an error: its explicit lookalikeIds first, then the
     *  lookalikes that name it in mistakenFor, deduplicated by id. */
    fun lookalikesFor(err: CoinError): List<Lookalike> =
        (err.lookalikeIds.mapNotNull { lookalike(it) } + lookalikes.filter { err.id in it.mistakenFor })
            .distinctBy { it.id }

    companion object {
        /**
         * ignoreUnknownKeys lets seed files carry fields the model classes do not declare.
         * prettyPrint only affects encoding.
         */
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

        /** String-based entry point; [load] reads the same strings from assets. */
        fun fromStrings(
            meta: String,
            denominations: String,
            mints: String,
            grades: String,
            errors: String,
            varieties: String,
            lookalikes: String = "[]",
            ocrHints: String = "{}",
            groupScan: String = "{}",
            coinSpecs: String = "{}"
        ): Seed = Seed(
            meta = json.decodeFromString(SeedMeta.serializer(), meta),
            denominations = json.decodeFromString<List<Denomination>>(denominations),
            mints = json.decodeFromString<List<Mint>>(mints),
            grades = json.decodeFromString(GradesFile.serializer(), grades),
            errors = json.decodeFromString<List<CoinError>>(errors),
            varieties = json.decodeFromString<List<Variety>>(varieties),
            lookalikes = json.decodeFromString<List<Lookalike>>(lookalikes),
            ocrHints = json.decodeFromString(OcrHints.serializer(), ocrHints),
            groupScan = json.decodeFromString(GroupScanSeed.serializer(), groupScan),
            coinSpecs = json.decodeFromString(CoinSpecs.serializer(), coinSpecs)
        )

        fun load(context: Context): Seed {
            // use closes the asset stream even when reading fails. A missing asset makes open
            // throw.
            fun read(name: String) = context.assets.open(name).bufferedReader().use { it.readText() }
            // A missing required file makes load throw. Only the last three files may be absent.
            return fromStrings(
                read("meta.json"),
                read("denominations.json"),
                read("mints.json"),
                read("grades.json"),
                read("errors.json"),
                read("varieties.json"),
                read("lookalikes.json"),
                // Optional files: a missing one falls back to an empty object.
                runCatching { read("ocr_hints.json") }.getOrDefault("{}"),
                runCatching { read("group_scan.json") }.getOrDefault("{}"),
                runCatching { read("coin_specs.json") }.getOrDefault("{}")
            )
        }
    }
}
