package com.dalrono.coinvalue.data

/**
 * Turn noisy OCR evidence into suggestions that are checked against the catalog. The catalog does
 * the real work: a year read off the coin is only believed if some series actually struck that year,
 * a mint letter is only offered if that mint struck that coin, and when the catalog narrows the
 * series to one, everything else follows.
 */
object ScanResolver {

    /** Mint codes of Colonial-era makers; their coins carry no mint mark. */
    private val COLONIAL_MAKERS = setOf("ST", "MM", "CF", "LON")

    fun suggest(seed: Seed, p: ParsedScan): ScanSuggestion {
        val notes = mutableListOf<String>()

        // Year: believe it only if some series covers it; otherwise fall back to another read year the catalog knows.
        var year: Int? = p.year?.value
        var yearConf = p.year?.confidence ?: 0.0
        // A year no series covers is kept when no other read year helps, only with less trust.
        // From 0.9 it drops to 0.54 when another year is used and to 0.45 when none is.
        if (year != null && seed.seriesForYear(null, year).isEmpty()) {
            val alt = p.otherYears.firstOrNull { seed.seriesForYear(null, it).isNotEmpty() }
            notes += "Read $year, but no series in the data covers that year." +
                (alt?.let { " Using $it instead." } ?: "")
            if (alt != null) {
                year = alt
                yearConf *= 0.6
            } else {
                yearConf *= 0.5
            }
        }

        // Keep only hints the catalog can still back (known denomination, plausible for the year).
        val usable = p.hints.filter { h ->
            seed.denominations.any { it.id == h.denomId } &&
                (year == null || seed.seriesForYear(h.denomId, year).isNotEmpty())
        }
        // Fires only when a year is set and the year filter dropped every hint. The note names the
        // first raw hint's denomination.
        if (year != null && usable.size < p.hints.size && usable.isEmpty() && p.hints.isNotEmpty()) {
            notes += "Legends suggested ${seed.denom(p.hints.first().denomId).name}, " +
                "but that doesn't match $year."
        }

        // Denomination: agreeing hints are stronger; contradicting hints are a warning, not a guess.
        val byDenom = usable.groupBy { it.denomId }.mapValues { (_, hs) ->
            (hs.maxOf { it.confidence } + 0.08 * (hs.map { it.phrase }.distinct().size - 1)).coerceAtMost(0.97)
        }
        val denomId = byDenom.maxByOrNull { it.value }?.key
        var denomConf = denomId?.let { byDenom[it] } ?: 0.0
        var denomReason = denomId?.let { "Read \"" + usable.filter { h -> h.denomId == it }.take(2)
            .joinToString("\", \"") { h -> h.phrase } + "\"" }
        // The top denomination is still chosen, but at 80% confidence.
        if (byDenom.size > 1) {
            denomConf *= 0.8
            notes += "Legends pointed at more than one denomination. Check it."
        }

        // Series: candidates valid for the year (and denomination, when we have one).
        val options = when {
            // With no denomination this lists every series struck that year.
            year != null -> seed.seriesForYear(denomId, year)
            denomId != null -> seed.denom(denomId).series
            else -> emptyList()
        }
        // A hinted series counts only if it is among the candidates.
        val seriesHint = usable.filter { it.seriesId != null && options.any { s -> s.id == it.seriesId } }
            .maxByOrNull { it.confidence }
        var seriesId: String? = null
        var seriesConf = 0.0
        if (seriesHint != null) {
            seriesId = seriesHint.seriesId
            seriesConf = seriesHint.confidence
        } else if (options.size == 1 && (denomId != null || year != null)) {
            // The catalog narrowed it to one series: that's a deduction, not a guess. The weaker of
            // the year/denomination reads caps how much we trust it.
            seriesId = options[0].id
            // With denomination 0.9 and year 0.54 the result is 0.54. With the year alone it is
            // 0.54 × 0.8 = 0.432.
            seriesConf = when {
                denomId != null && year != null -> minOf(denomConf, yearConf)
                year != null -> yearConf * 0.8
                else -> denomConf * 0.8
            }
        }

        // A series implies its denomination when none was read.
        var finalDenom = denomId
        // This is reached only when the year alone narrowed the series. A series hint always
        // brings a denomination with it.
        if (seriesId != null && finalDenom == null) {
            finalDenom = seed.denomOfSeries(seriesId).id
            denomConf = seriesConf
            denomReason = "From the series hint"
        }

        // Mint letter: only if it's a real mint for this coin.
        var mint: String? = null
        var mintConf = 0.0
        var mintReason: String? = null
        // With no series candidates, the read letter is accepted unchecked.
        p.mint?.let { m ->
            val validSomewhere = when {
                // Without a year, this checks the mints of the series' first year.
                seriesId != null -> seed.series(seriesId)
                    .mintsFor(year ?: seed.series(seriesId).yearStart).contains(m.value)
                options.isNotEmpty() -> options.any { s ->
                    (if (year != null) s.mintsFor(year) else s.mints).contains(m.value)
                }
                else -> true
            }
            if (validSomewhere) {
                mint = m.value
                mintConf = m.confidence
                mintReason = "Read \"${m.evidence}\""
            } else {
                notes += "Read a \"${m.value}\" mint letter, but that mint didn't strike " +
                    "this coin${year?.let { " in $it" } ?: ""}. Probably a misread."
            }
        }
        // Only one mint is possible: that's deterministic, not a guess.
        if (mint == null && seriesId != null) {
            // This covers a letter that was missing or rejected, at a fixed 0.9.
            val s = seed.series(seriesId)
            val ms = year?.let { s.mintsFor(it) } ?: s.mints
            if (ms.size == 1) {
                mint = ms[0]
                mintConf = 0.9
                mintReason = "Only mint for this coin"
            }
        }

        return ScanSuggestion(year, yearConf, finalDenom, denomConf, denomReason,
            seriesId, seriesConf, mint, mintConf, mintReason, notes)
    }

    /** "Where to look" for an uncertain reading, tailored to the coin. */
    fun whereToLook(s: Series, year: Int?): String {
        val date = s.dateSide(year)
        val mm = s.mintMarkSide(year)
        val dateTxt = when {
            s.undated -> "Date: none (undated issue)."
            date == "edge" -> "Date: on the edge lettering."
            date == "varies" -> "Date: varies by type."
            else -> "Date: $date."
        }
        // Colonial makers bypass all mint-mark text.
        if (s.mints.any { it in COLONIAL_MAKERS }) {
            return "$dateTxt No mint mark: ${s.mintMarkLocation}."
        }
        val mmTxt = when (mm) {
            "varies" -> "Mint mark: ${s.mintMarkLocation}."
            "edge" -> "Mint mark: on the edge lettering. Tilt the coin and photograph the edge."
            null, "none" -> if (s.mints.size == 1) {
                "Mint mark: none (all Philadelphia)."
            } else {
                "Mint mark: none for this year (no mark = Philadelphia). ${s.mintMarkLocation}"
            }
            else -> "Mint mark: $mm — ${s.mintMarkLocation}."
        }
        return "$dateTxt $mmTxt"
    }
}
