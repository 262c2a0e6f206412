/*
 * Builds a coin value estimate from seed lookups and user input. The base range comes from the
 * first match among a known variety, a key date, the series' silver base in a silver year, and the
 * series base, all read at the grade's tier. Each distinct selected error then adds a premium line
 * scaled by the tier's error factor. Caveat notes are gathered along the way, and inserts at index
 * 0 push a note to the top, so the colonial note ends up above the missing-grade note. formatUsd
 * renders the resulting dollar amounts.
 */
package com.dalrono.coinvalue.data

object Estimator {

    /** Grade assumed for a coin whose grade is not set. */
    const val DEFAULT_GRADE = "VG-8"

    fun estimate(seed: Seed, input: CoinInput): Estimate {
        val series = seed.series(input.seriesId)
        val grade = seed.grade(input.gradeCode)
        val tier = seed.tier(grade.tier)
        val notes = mutableListOf<String>()

        val variety = input.varietyId?.let(seed::variety)
        val keyDate =
            input.keyDateLabel?.let { lbl -> series.keyDates.find { it.label == lbl } }
        val isSilver = series.isSilverYear(input.year)

        // Base coin range: specific variety > key date > silver base > series base.
        val base = when {
            variety != null ->
                line("Known variety: ${variety.name}", variety.values, tier.id, "Includes the coin itself")
            keyDate != null ->
                line("Key date: ${keyDate.label}", keyDate.values, tier.id)
            isSilver && series.silverBase != null ->
                line("${input.year}${mintSuffix(input.mint)} ${series.name} (silver)", series.silverBase,
                    tier.id, "Typical value for a common date")
            else ->
                line("${input.year}${mintSuffix(input.mint)} ${series.name}", series.base, tier.id,
                    "Typical value for a common date")
        }

        // --- caveat notes (most important at top) ---
        if (!input.gradeSet) {
            notes.add(0, "Grade not set: this range assumes a worn coin (${grade.code}). Set the grade for a better estimate.")
        }
        if (input.mint.isEmpty()) {
            notes.add("Mint letter not checked. Key dates and varieties depend on it, so check the mint mark.")
        }
        if (isSilver) notes.add(seed.meta.silverNote)
        if (series.notMinted(input.year)) {
            notes.add("${input.year} is not a normal year for ${series.name}. Double-check the date (it may be worn or altered).")
        }

        // --- error premiums ---
        val proxy = seed.denom(input.denomId).errorProxy
        val premiums = mutableListOf<EstimateLine>()
        // distinct() makes an error id chosen twice produce only one premium line and one range
        // note.
        for (eid in input.errorIds.distinct()) {
            // a known variety tagged with this error already priced this error into its range
            if (variety?.errorId == eid) continue
            val err = seed.error(eid)
            // An error with no range for this denomination is dropped silently, with no line and
            // no note.
            val r = seed.errorRange(err, input.denomId) ?: continue
            val factor = tier.errorFactor
            val opts = buildList {
                // For example, a factor of 1.5 adds "× 1.5 for" plus the tier name. With a factor
                // of 1.0 and no proxy, opts stays empty, so ifEmpty turns the note into null.
                if (factor != 1.0) add("× $factor for ${tier.name}")
                if (proxy != null) add("scaled from ${seed.denom(proxy.denom).name} errors × ${proxy.factor}")
            }
            premiums.add(
                EstimateLine(err.name, r.first * factor, r.second * factor, opts.joinToString("; ").ifEmpty { null })
            )
            err.rangeNote?.let { notes.add("${err.name}: $it") }
        }
        // The scarce-denomination caveat appears only when at least one premium survived the skips
        // above, not merely because the denomination has a proxy.
        if (proxy != null && premiums.isNotEmpty()) {
            notes.add(
                "Errors on 19th-century and odd denominations are scarce and trade irregularly. Treat the premium as very rough."
            )
        }
        if (premiums.size > 1) {
            notes.add("When one coin has several errors, the combined value can be more or less than the sum. Treat the combined range loosely.")
        }

        // A silver base or series base with no variety, key date or premium is the plain
        // common-coin case.
        if (variety == null && premiums.isEmpty() && keyDate == null) {
            notes.add("No error or key date selected. This is a typical value for a common example of this coin.")
        }

        // --- colonial / early American trust guardrails ---
        if (seed.isColonialSeries(series.id)) {
            // Inserting at index 0 moves this note ahead of every earlier note, including the
            // missing-grade note.
            notes.add(0, seed.meta.colonialNote.ifEmpty {
                "Colonial & Early American ranges are very rough. Get an expert attribution."
            })
            series.attribution?.let { notes.add("Die variety: needs expert attribution. $it") }
            series.warning?.let { notes.add("Replicas / fakes: $it") }
            variety?.lookalikeNote?.let { notes.add(it) }
        }

        return Estimate(base, premiums, notes)
    }

    private fun line(
        label: String,
        r: Map<String, List<Double>>,
        tier: String,
        note: String? = null,
    ): EstimateLine {
        // A missing tier, or a list with fewer than two values, gives a 0 to 0 range. Values after
        // the first two are ignored.
        val v = r[tier]?.takeIf { it.size >= 2 } ?: listOf(0.0, 0.0)
        return EstimateLine(label, v[0], v[1], note)
    }

    /**
     * Empty, "P", "ST" and "LON" add nothing, and other unlisted codes become a hyphen suffix, so
     * year 1909 with mint "S" gives "1909-S".
     */
    fun mintSuffix(mint: String): String = when (mint) {
        "", "P", "ST", "LON" -> ""
        "CF" -> " (counterfeit)"
        "MM" -> " (Machin's Mills)"
        else -> "-$mint"
    }
}

/**
 * format uses the default locale. For example, 1234.5 becomes "$1,235", 12.4 becomes "$12" and 9.5
 * becomes "$9.50".
 */
fun formatUsd(v: Double): String = when {
    v >= 1000 -> "$" + "%,.0f".format(v)
    v >= 10 -> "$" + "%.0f".format(v)
    else -> "$" + "%.2f".format(v)
}
