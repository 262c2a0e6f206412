package com.dalrono.coinvalue.data

/**
 * Bounds are inclusive: exactly 0.80 reads High, exactly 0.55 reads Medium.
 */
fun confidenceLabel(c: Double): String =
    when {
        c >= 0.80 -> "High"
        c >= 0.55 -> "Medium"
        else -> "Low"
    }

/**
 * Turns raw OCR text lines into year, mint and hint candidates.
 *
 * Year rules encode real US-coin production facts:
 *  - 1793 is the earliest date on any US coin. 1652–1792 is the Massachusetts
 *    colonial era — never read those as modern US years.
 *  - Mint marks (P D S W O / CC) are expected right after the date; one just
 *    before it is accepted with a lower score.
 *  - 4-digit years may contain OCR letter look-alikes, each repaired character
 *    lowers the score; per-line OCR confidence scales all scores.
 *  - Fragmented 2+2 digit pairs are common; accepted but scored lower.
 */
object OcrParser {
    const val EARLIEST_YEAR = 1652   // start of the colonial era
    const val MIN_YEAR = 1793        // first date on any US coin
    val MINT_CODES = setOf("P", "D", "S", "W", "O", "CC")

    private val DIGIT_LOOKALIKES = mapOf(
        'O' to '0', 'Q' to '0',
        'I' to '1', 'L' to '1', '|' to '1', '!' to '1',
        'S' to '5', 'B' to '8', 'Z' to '2',
    )
    private val TOKEN = Regex("[A-Z0-9|!]+")
    private val YEAR_TOKEN = Regex("^([0-9OQIL|!SBZ]{4})(CC|[PDSWO])?$")
    /**
     * The lookarounds stop a four-digit window being cut out of a longer digit run.
     */
    private val EMBEDDED_YEAR = Regex("(?<![0-9])([0-9]{4})(CC|[PDSWO])?(?![0-9])")

    /**
     * This covers 1652 to 1792 inclusive.
     */
    fun isColonialYear(y: Int) = y in EARLIEST_YEAR until MIN_YEAR

    /** Standalone mint mark (e.g. "D" alone on a line of at most 3 characters). */
    fun standaloneMint(text: String): String? {
        val t = text.uppercase().trim()
        val tokens = TOKEN.findAll(t).map { it.value }.toList()
        // The length check runs on the trimmed text, so "D." is accepted but "D MINT" is not.
        if (tokens.size == 1 && tokens[0] in MINT_CODES && t.length <= 3) return tokens[0]
        return null
    }

    data class YearCand(
        val year: Int,
        val score: Double,
        val evidence: String,
        val mint: String?,
        val mintScore: Double,
    )

    fun yearsInLine(text: String, currentYear: Int, confidence: Float? = null): List<YearCand> {
        val t = text.uppercase().trim()
        if (t.isEmpty()) return emptyList()
        // low-confidence lines get discounted up to 40%
        val conf = if (confidence != null) 0.6 + 0.4 * confidence.coerceIn(0f, 1f) else 1.0
        val tokens = TOKEN.findAll(t).map { it.value }.toList()
        val out = mutableListOf<YearCand>()

        fun adjacentMint(next: String?, prev: String?, attached: String?): Pair<String?, Double> = when {
            attached != null -> attached to 0.85
            next in MINT_CODES -> next to 0.8
            // A lone "O" before the date is never taken as a mint mark here, only after it.
            prev in MINT_CODES && prev != "O" -> prev to 0.6
            else -> null to 0.0
        }

        tokens.forEachIndexed { i, tok ->
            val next = tokens.getOrNull(i + 1)
            val prev = tokens.getOrNull(i - 1)
            val m = YEAR_TOKEN.matchEntire(tok)
            if (m != null) {
                val body = m.groupValues[1]
                val real = body.count { it.isDigit() }
                val digits = body.map { DIGIT_LOOKALIKES[it] ?: it }.joinToString("")
                val year = digits.toIntOrNull()
                // At least two real digits are required, so up to two look-alike repairs are
                // allowed. For example, "I9S6" reads as 1956 with sub 2, scoring 0.64 before the
                // confidence factor.
                if (real >= 2 && year != null && year in EARLIEST_YEAR..currentYear) {
                    // each OCR-repaired character costs confidence
                    val sub = 4 - real
                    val attached = m.groupValues[2].ifEmpty { null }
                    val (mint, mScore) = adjacentMint(next, prev, attached)
                    out.add(YearCand(year, (0.92 - 0.14 * sub) * conf, t, mint, mScore * conf))
                }
            } else if (tok.any { it.isLetter() }) {
                // maybe an embedded year in a lettered token like "LIBERTY1921D"
                EMBEDDED_YEAR.findAll(tok).forEach { mm ->
                    val year = mm.groupValues[1].toInt()
                    if (year in EARLIEST_YEAR..currentYear) {
                        val attached = mm.groupValues[2].ifEmpty { null }
                            .takeIf { mm.range.last == tok.lastIndex }
                        val (mint, mScore) = adjacentMint(next, prev, attached)
                        out.add(YearCand(year, 0.75 * conf, t, mint, 0.9 * mScore * conf))
                    }
                }
            }
            // digit-group pairs: "19" + "86"
            if (next != null && tok.length == 2 && next.length == 2 &&
                tok.all { it.isDigit() } && next.all { it.isDigit() }
            ) {
                val year = (tok + next).toInt()
                if (year in EARLIEST_YEAR..currentYear) {
                    val tail = tokens.getOrNull(i + 2)
                    // The mint is looked for only in the token right after the pair.
                    val mint = tail in MINT_CODES
                    out.add(YearCand(year, 0.6 * conf, t, tail.takeIf { mint }, if (mint) 0.7 * conf else 0.0))
                }
            }
        }
        return out
    }

    fun parse(
        lines: List<OcrLine>,
        hints: OcrHints = OcrHints(),
        currentYear: Int,
        honorees: List<Pair<String, String>> = emptyList(),  // designName -> seriesId
    ): ParsedScan {
        val candsAll = mutableListOf<YearCand>()
        val standaloneMints = mutableListOf<Reading<String>>()

        for (line in lines) {
            // mint-mark-only lines ("D") — low-evidence but worth capturing
            val conf = line.confidence?.let { 0.6 + 0.4 * it.coerceIn(0f, 1f) } ?: 1.0
            standaloneMint(line.text)?.let { m ->
                val base = if (m == "O") 0.35 else 0.5
                standaloneMints.add(Reading(m, base * conf, line.text.uppercase().trim()))
            }
            candsAll.addAll(yearsInLine(line.text, currentYear, line.confidence))
        }

        var year: Reading<Int>? = null
        var alternates = emptyList<Int>()
        var mint: Reading<String>? = null

        if (candsAll.isNotEmpty()) {
            // merge duplicates of same year: repetition is corroboration
            val byYear = candsAll.groupBy { it.year }.mapValues { (_, v) ->
                val top = v.maxBy { it.score }
                // Each extra sighting adds 0.04, capped at 0.98. For example, three sightings with
                // a top score of 0.78 merge to 0.86.
                top.copy(score = (top.score + 0.04 * (v.size - 1)).coerceAtMost(0.98))
            }
            val maxScore = byYear.values.maxOf { it.score }
            // prefer the latest among near-equal candidates
            val best = byYear.values.filter { it.score >= maxScore - 0.25 }.maxBy { it.year }
            // penalize multiple distinct years
            val spread = if (byYear.size > 1) 0.9 else 1.0
            year = Reading(best.year, (best.score * spread), best.evidence)
            // Alternates exclude the chosen year and are ordered by merged score.
            alternates = byYear.values.filter { it.year != best.year }
                .sortedByDescending { it.score }.map { it.year }
            // mint from the chosen year's own candidates first
            best.let { b ->
                candsAll.filter { it.year == b.year && it.mint != null }
                    .maxByOrNull { it.mintScore }
                    ?.let { c -> mint = Reading(c.mint!!, c.mintScore, c.evidence) }
            }
        }
        // Standalone mint lines are used only when no candidate for the chosen year carried a
        // mint.
        if (mint == null) {
            standaloneMints.maxByOrNull { it.confidence }?.let { m -> mint = m }
        }

        return ParsedScan(
            year, alternates, mint,
            hints = matchHints(lines, hints, honorees),
            legends = matchLegends(lines, hints),
        )
    }

    // ── fuzzy text matching (shared by hints & legends) ─────────────

    fun squash(s: String) = s.uppercase().filter { it.isLetterOrDigit() }

    /** Tolerance scales with length: one edit per 7 characters, none below 7. */
    private fun budget(len: Int): Int = if (len < 7) 0 else len / 7

    /** Fuzzy substring: min edit distance between the pattern and any substring of the text. */
    fun fuzzyFind(pattern: String, text: String): Int {
        if (pattern.isEmpty()) return 0
        if (text.contains(pattern)) return 0
        val m = pattern.length
        var prev = IntArray(m + 1) { it }
        // Starting at m means the result never exceeds the pattern length, even on empty text.
        var best = m
        for (c in text) {
            // cur[0] stays 0 so a match may start at any text position; cur[m] is then the cost of
            // the pattern ending at the current character. For example, "LIBERTY" against
            // "INLIBFRTYWE" gives 1.
            val cur = IntArray(m + 1)
            cur[0] = 0
            for (j in 1..m) {
                val sub = prev[j - 1] + if (pattern[j - 1] == c) 0 else 1
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, sub)
            }
            if (cur[m] < best) best = cur[m]
            prev = cur
        }
        return best
    }

    fun matchHints(
        lines: List<OcrLine>,
        hints: OcrHints,
        honorees: List<Pair<String, String>> = emptyList(),
    ): List<DenomHint> {
        data class Hit(val phrase: String, val denom: String, val series: String?, val conf: Double)

        val text = squash(lines.joinToString(" ") { it.text })
        if (text.isEmpty()) return emptyList()
        val hits = mutableListOf<Hit>()

        fun tryPhrase(phrase: String, denom: String, series: String?, weight: Double) {
            val p = squash(phrase)
            // Phrases that squash to fewer than 4 characters are ignored.
            if (p.length < 4) return
            val d = fuzzyFind(p, text)
            // Each edit costs 15% of the weight. For example, weight 0.8 at distance 1 gives 0.68.
            if (d <= budget(p.length)) hits.add(Hit(phrase, denom, series, weight * (1 - 0.15 * d)))
        }
        hints.phrases.forEach { tryPhrase(it.text, it.denom, it.series, it.weight) }
        hints.placeNames.names.forEach { tryPhrase(it, hints.placeNames.denom, null, hints.placeNames.weight) }
        honorees.forEach { (name, seriesId) -> tryPhrase(name, "quarter", seriesId, 0.8) }

        // prefer longer phrases when they subsume shorter matches
        val filtered = hits.filter { h ->
            hits.none { o -> o !== h && squash(o.phrase).let { it.length > squash(h.phrase).length && it.contains(squash(h.phrase)) } }
        }
        return filtered.map { DenomHint(it.denom, it.series, it.conf, it.phrase) }
            .sortedByDescending { it.confidence }
    }

    private fun matchLegends(lines: List<OcrLine>, hints: OcrHints): List<String> {
        val text = squash(lines.joinToString(" ") { it.text })
        return hints.legends.filter { l -> squash(l).let { it.isNotEmpty() && fuzzyFind(it, text) <= budget(it.length) } }
    }

    /** Honoree names from seed series: designs look like "CODE:Name, Name"; designs without ':' are skipped. */
    fun honoreesFrom(seed: Seed): List<Pair<String, String>> =
        seed.ocrHints.honoreeSeries.flatMap { sid ->
            val s = seed.allSeries.firstOrNull { it.id == sid } ?: return@flatMap emptyList<Pair<String, String>>()
            s.designs.orEmpty().filter { it.contains(':') }.flatMap { d ->
                d.substringAfter(':').split(',').map { it.trim() }
                    .filter { squash(it).length >= 6 }  // short names match too easily in any text
                    .map { it to sid }
            }
        }
}
