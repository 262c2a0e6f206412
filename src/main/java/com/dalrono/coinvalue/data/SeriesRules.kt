package com.dalrono.coinvalue.data

/**
 * Turn a reading into the design it must be - or a short list if it can't
 * honestly be narrowed.
 */
object SeriesRules {

    fun resolve(
        seed: Seed,
        ider: CoinIdentifier,
        bodyId: String,
        year: Int?,
        mint: String?,
        seriesHint: String?,
    ): SeriesResolution {
        // 1. Candidate series for this denomination.
        var cands = ider.seriesOf(bodyId).filter { year == null || (it.covers(year) && !it.notMinted(year)) }

        // If none survive, fall back to every series covering the year.
        if (cands.isEmpty() && year != null) {
            // Drops the not-minted check, so a year inside a design's span still yields
            // candidates.
            cands = ider.seriesOf(bodyId).filter { it.covers(year) }
        }

        val notes = mutableListOf<String>()

        // 2. Honour the series hint only if it matches one of the candidates.
        if (seriesHint != null) {
            val hinted = cands.any { it.id == seriesHint }
            // An unmatched hint is ignored rather than emptying the candidate list.
            if (hinted) cands = cands.filter { it.id == seriesHint }
        }

        // 3. Mint narrows the candidates when more than one remains.
        if (mint != null && year != null && cands.size > 1) {
            val atMint = cands.filter { mint in it.mintsFor(year) }
            // A mint absent from every candidate is ignored, keeping the list non-empty.
            if (atMint.isNotEmpty()) cands = atMint
        }

        // 4. Beyond this, the honest answer is "it is one of these" - surfaced
        //    as a choice, not a silent guess.
        if (cands.size > 1 && year != null) {
            val names = cands.joinToString(" or ") { it.name }
            notes += "$year was struck in more than one design: $names. Pick the one you see."
        }

        // distinct collapses equal compositions; any disagreement, or an empty list, leaves
        // composition null.
        val comps = cands.map { it.compositionFor(year, mint) }.distinct()
        return SeriesResolution(cands, comps.singleOrNull(), notes)
    }
}
