package com.dalrono.coinvalue.data

/**
 * Turns the text read off a photo of many coins into one dated entry per coin.
 *
 * Dates read near each other belong to ONE coin (a repeat, a neighbouring word),
 * so they are merged and only the strongest read is kept; when coin outlines
 * were found, reads are grouped by the outline they sit in.
 */
object GroupScanner {

    /**
     * The pair is ordered, so only a colonial 1776 read against a modern 1976 is exempt.
     */
    private val DUAL_DATES = setOf(1776 to 1976) // genuine date pair, never treated as a misread

    /** Every year found in each line, placed on the word that holds it (or the whole line). */
    fun extractDates(obs: List<TextObs>, currentYear: Int): List<Pair<OcrParser.YearCand, Box>> =
        obs.flatMap { o ->
            OcrParser.yearsInLine(o.text, currentYear, o.confidence).map { c ->
                val word = o.words.firstOrNull { (t, _) ->
                    OcrParser.yearsInLine(t, currentYear).any { it.year == c.year }
                }
                // The box of the first word that holds the same year is used, or the whole line
                // when no word does.
                c to (word?.second ?: o.box)
            }
        }

    /**
     * True when `colonial` is probably a misread of `modern`: both four digits
     * long and differing in exactly one position. Genuine pairs (1776/1976) are
     * excluded.
     */
    fun likelyMisreadOf(colonial: Int, modern: Int): Boolean {
        if ((colonial to modern) in DUAL_DATES) return false
        val a = colonial.toString(); val b = modern.toString()
        // One differing digit counts as a misread. For example, 1787 and 1987 differ only in the
        // second digit, while 1787 and 1900 differ in three.
        return a.length == 4 && b.length == 4 && a.indices.count { a[it] != b[it] } == 1
    }

    /** The colonial read of a misread pair wins when it scored about as well as the modern one. */
    fun colonialBeatsModern(
        colonial: Int, colonialScore: Double,
        modern: Int, modernScore: Double,
    ): Boolean = likelyMisreadOf(colonial, modern) && colonialScore >= modernScore - 0.05

    private data class Raw(
        val year: Int, val score: Double, val box: Box, val evidence: String,
        val mint: String?, val mintScore: Double,
    )

    /**
     * Merges date reads that sit at the same spot: the strongest read per spot
     * wins, repeats of its year count as extra reads (boosting its score), and
     * other years become alternatives. `sameSpot` is the distance, in character
     * sizes, that still counts as the same spot.
     */
    fun dedupe(
        raws: List<Pair<OcrParser.YearCand, Box>>,
        sameSpot: Double = 3.0,
    ): List<Triple<OcrParser.YearCand, Box, Pair<Int, List<Int>>>> {
        data class Cluster(
            var best: OcrParser.YearCand,
            var box: Box,
            var reads: Int,
            val alts: MutableMap<Int, Double>,
            var bestMint: Pair<String, Double>?,
        )
        val clusters = mutableListOf<Cluster>()
        /**
         * Reads are visited strongest first, so the first read at a spot becomes the cluster's
         * best, and later reads only add repeats or alternatives.
         */
        for ((c, b) in raws.sortedByDescending { it.first.score }) {
            // Same spot means closer than the larger character size times sameSpot. For example,
            // sizes 8 and 10 with sameSpot 3.0 give a limit of 30.
            val hit = clusters.firstOrNull { it.box.distanceTo(b) < maxOf(it.box.charSize, b.charSize) * sameSpot }
            if (hit == null) {
                clusters.add(Cluster(c, b, 1, LinkedHashMap(), c.mint?.let { it to c.mintScore }))
            } else if (hit.best.year == c.year) {
                hit.reads += 1
                if (c.mint != null) {
                    // Among repeats of the best year, the mint with the highest score is kept.
                    if (hit.bestMint == null || c.mintScore > hit.bestMint!!.second) hit.bestMint = c.mint to c.mintScore
                }
            } else {
                // An alternative year keeps only its best score and never adds to the read count.
                hit.alts[c.year] = maxOf(hit.alts[c.year] ?: 0.0, c.score)
            }
        }
        return clusters.map { cl ->
            val boosted = minOf(0.98, cl.best.score + (cl.reads - 1) * 0.04)
            val mint = cl.bestMint
            Triple(
                cl.best.copy(score = boosted, mint = mint?.first, mintScore = mint?.second ?: 0.0),
                cl.box,
                cl.reads to cl.alts.entries.sortedByDescending { it.value }.map { it.key },
            )
        }
    }

    /** Median character size of the dated reads, or null when nothing is dated. */
    fun medianCharSize(obs: List<TextObs>, currentYear: Int): Float? {
        // Clustering first stops repeated reads of one date from weighting the median.
        val sizes = dedupe(extractDates(obs, currentYear)).map { it.second.charSize }.sorted()
        // For an even count this takes the upper middle value, so 4 sizes give index 2. With no
        // sizes, getOrNull returns null.
        return sizes.getOrNull(sizes.size / 2)
    }

    /**
     * Denomination hint for one coin from the text inside its circle. Null when
     * nothing inside matches the seed (and the year, when given) or when another
     * denomination is nearly as likely.
     */
    fun circleHint(seed: Seed, obs: List<TextObs>, circle: Circle,
                   honorees: List<Pair<String, String>>, year: Int?): DenomHint? {
        val inCoin = obs.filter { circle.contains(it.box.cx, it.box.cy) }
            .map { OcrLine(it.text, it.confidence) }
        if (inCoin.isEmpty()) return null
        val hints = OcrParser.matchHints(inCoin, seed.ocrHints, honorees)
            .filter { h ->
                seed.denominations.any { it.id == h.denomId } &&
                    (year == null || seed.seriesForYear(h.denomId, year).isNotEmpty())
            }
        val hint = hints.firstOrNull() ?: return null
        // The hint is rejected as ambiguous when another denomination scores within 0.1. For
        // example, 0.80 against 0.72 gives null.
        return if (hints.none { it.denomId != hint.denomId && it.confidence >= hint.confidence - 0.1 }) hint else null
    }

    /** Index of the circle that contains the point (radius widened by `slack`);
     *  when several do, the one whose centre is nearest relative to its radius. */
    fun circleAt(circles: List<Circle>, x: Float, y: Float, slack: Float = 1.05f): Int? =
        circles.indices.filter { circles[it].contains(x, y, slack) }.minByOrNull { circles[it].distanceTo(x, y) / circles[it].r }

    fun analyze(
        seed: Seed,
        obs: List<TextObs>,
        settings: HitSettings,
        currentYear: Int,
        honorees: List<Pair<String, String>> = emptyList(),
        extra: GroupScanSeed = GroupScanSeed(),
        circles: List<Circle> = emptyList(),
        // circle index -> a date typed in by hand, so a coin OCR couldn't read
        // can still be looked up
        manual: Map<Int, ManualDate> = emptyMap(),
    ): GroupResult {
        // Text that belongs to one coin: inside its circle, or near its date box without circles.
        fun inCoin(ci: Int?, near: Box, radius: Double): List<TextObs> =
            if (ci != null) obs.filter { circles[ci].contains(it.box.cx, it.box.cy) }
            else obs.filter { it.box.distanceTo(near) < radius }

        fun build(year: Int, mint0: String?, mintConf0: Double, conf: Double, box: Box, evidence: String,
                  reads: Int, alts: List<Int>, ci: Int?, isManual: Boolean): GroupDate {
            val cs = box.charSize
            var mint = mint0
            var mintConf = mintConf0
            // no mint in the date itself: take a lone mint letter right next to it
            if (mint == null && !isManual) {
                val hit = obs.filter {
                    OcrParser.standaloneMint(it.text) != null && it.box.distanceTo(box) < cs * 3.5 &&
                        (ci == null || circles[ci].contains(it.box.cx, it.box.cy))
                }.minByOrNull { it.box.distanceTo(box) }
                if (hit != null) {
                    mint = OcrParser.standaloneMint(hit.text)
                    mintConf = if (mint == "O") 0.3 else 0.45
                }
            }
            val near = inCoin(ci, box, cs * 7.0).map { OcrLine(it.text, it.confidence) }
            val hints = OcrParser.matchHints(near, seed.ocrHints, honorees).filter { h ->
                seed.denominations.any { it.id == h.denomId } &&
                    seed.seriesForYear(h.denomId, year).isNotEmpty()
            }
            val strongest = hints.firstOrNull()
            val hint = if (strongest != null &&
                hints.none { it.denomId != strongest.denomId && it.confidence >= strongest.confidence - 0.1 }) strongest else null
            val plausible = seed.seriesForYear(hint?.denomId, year)
            // a mint no plausible series struck that year is dropped
            val m = mint
            // The mint is dropped when no plausible series lists it for that year, which also
            // covers a mint found by the lone-letter search.
            if (m != null && plausible.none { m in it.mintsFor(year) }) {
                mint = null
                mintConf = 0.0
            }
            val reasons = HitRules.reasons(seed, year, mint, hint?.denomId, settings, extra)
            return GroupDate(
                year, mint, mintConf, conf, box, evidence, reads, hint, alts, reasons,
                HitRules.score(reasons, conf, hint != null), ci, isManual,
            )
        }

        val clusters = dedupe(extractDates(obs, currentYear))
        val where = clusters.map { circleAt(circles, it.second.cx, it.second.cy) }
        // circles are trusted only when at least half the dates fall inside one
        val usable = circles.isNotEmpty() &&
            (clusters.isEmpty() || where.count { it != null } >= clusters.size * 0.5)
        val note = when {
            circles.isEmpty() -> "Coin outlines couldn't be found in this photo, so unread coins can't be marked. Try a plainer, contrasting background with the coins not touching."
            !usable -> "Coin outlines didn't line up with the dates read, so they were ignored. Unread coins can't be marked in this photo."
            else -> null
        }

        data class Pick(val c: OcrParser.YearCand, val box: Box, val reads: Int, val alts: List<Int>, val circle: Int?)

        val picks = ArrayList<Pick>()
        if (usable) {
            /**
             * The null group holds dates outside every circle, and each of them stays a separate
             * entry.
             */
            for ((ci, idxs) in clusters.indices.groupBy { where[it] }) {
                if (ci == null) {
                    for (i in idxs) {
                        val (c, b, ra) = clusters[i]
                        picks.add(Pick(c, b, ra.first, ra.second, null))
                    }
                    continue
                }
                // one date per circle: pick the strongest, preferring modern years
                // unless a colonial read looks like the real one
                val strength = { i: Int -> clusters[i].first.score + clusters[i].third.first * 0.04 }
                val bestModern = idxs.filter { clusters[it].first.year >= OcrParser.MIN_YEAR }.maxByOrNull(strength)
                val bestColonial = idxs.filter { OcrParser.isColonialYear(clusters[it].first.year) }.maxByOrNull(strength)
                val colonialFirst = bestModern != null && bestColonial != null &&
                    colonialBeatsModern(
                        clusters[bestColonial].first.year, strength(bestColonial),
                        clusters[bestModern].first.year, strength(bestModern),
                    )
                // The first key puts modern years (1793 on) ahead when colonialFirst is false and
                // behind when it is true, because the comparison flips with colonialFirst.
                // Strength breaks ties within each group.
                val sortedIdx = idxs.sortedWith(
                    compareByDescending<Int> { (clusters[it].first.year >= OcrParser.MIN_YEAR) != colonialFirst }
                        .thenByDescending(strength)
                )
                val (c, b, ra) = clusters[sortedIdx.first()]
                var reads = ra.first
                val alts = LinkedHashSet(ra.second)
                var best = c
                // The other dates in this circle fold into the chosen one. The same year adds its
                // reads and fills a missing mint, and other years become alternatives.
                for (j in sortedIdx.drop(1)) {
                    val (c2, _, ra2) = clusters[j]
                    if (c2.year == c.year) {
                        reads += ra2.first
                        if (best.mint == null && c2.mint != null) best = best.copy(mint = c2.mint, mintScore = c2.mintScore)
                    } else {
                        alts.add(c2.year)
                    }
                    alts.addAll(ra2.second)
                }
                // Merged alternatives can hold the chosen year itself, so it is removed here.
                alts.remove(c.year)
                picks.add(Pick(best, b, reads, alts.toList(), ci))
            }
        } else {
            for ((c, b, ra) in clusters) picks.add(Pick(c, b, ra.first, ra.second, null))
        }

        // colonial-era picks: switch to a modern alternative, or settle against
        // the modern pick on the same coin
        run {
            val modern = picks.filter { it.c.year >= OcrParser.MIN_YEAR }
            val drop = mutableSetOf<Pick>()
            val swap = mutableMapOf<Pick, Pick>()
            for (p in picks) {
                if (!OcrParser.isColonialYear(p.c.year)) continue
                // The first modern alternative replaces the pick at 90% of its score, unless the
                // two years differ by one digit, which is settled against the modern pick below.
                val altModern = p.alts.firstOrNull { it >= OcrParser.MIN_YEAR }
                if (altModern != null && !likelyMisreadOf(p.c.year, altModern)) {
                    swap[p] = p.copy(
                        c = p.c.copy(year = altModern, score = p.c.score * 0.9),
                        alts = listOf(p.c.year) + p.alts.filter { it != altModern },
                    )
                } else {
                    // The modern pick must be on the same circle, or within 7 character sizes when
                    // neither pick has a circle.
                    val near = modern.filter { m ->
                        (p.circle != null && m.circle == p.circle) ||
                            (p.circle == null && m.circle == null &&
                                m.box.distanceTo(p.box) < maxOf(m.box.charSize, p.box.charSize) * 7.0)
                    }.minByOrNull { it.box.distanceTo(p.box) }
                    if (near != null && colonialBeatsModern(p.c.year, p.c.score, near.c.year, near.c.score)) {
                        drop.add(near)
                        // A pick may already be in swap from an earlier pass, so the new
                        // alternative is added to that entry rather than to the original.
                        val base = swap[p] ?: p
                        swap[p] = base.copy(alts = base.alts + near.c.year)
                    } else if (near != null) {
                        drop.add(p)
                        val base = swap[near] ?: near
                        swap[near] = base.copy(alts = base.alts + p.c.year)
                    }
                }
            }
            // Dropped picks are removed before swaps apply, so a swap of a dropped pick never
            // reaches the output.
            val fixed = picks.filter { it !in drop }.map { swap[it] ?: it }
            picks.clear()
            picks.addAll(fixed)
        }

        val out = picks.map { pk ->
            build(
                pk.c.year, pk.c.mint, pk.c.mintScore, pk.c.score, pk.box, pk.c.evidence,
                pk.reads, pk.alts, pk.circle, false,
            )
        }.toMutableList()
        val dated = out.mapNotNull { it.circle }.toSet()
        if (usable) {
            for ((ci, md) in manual) {
                // A hand-typed date only fills a valid circle that has no OCR date yet.
                if (ci in circles.indices && ci !in dated) {
                    val c = circles[ci]
                    // The placeholder box is centred on the circle, r/2 wide and r/4 tall. For
                    // example, r = 80 gives half = 10 and a 40 by 20 box.
                    val half = c.r / 8
                    out.add(
                        build(
                            md.year, md.mint, if (md.mint != null) 1.0 else 0.0, 1.0,
                            Box(c.cx - 2 * half, c.cy - half, c.cx + 2 * half, c.cy + half),
                            "entered by hand", 0, emptyList(), ci, true,
                        )
                    )
                }
            }
        }
        // Every usable circle left without an entry, read or hand-typed, is reported as unread.
        val unread = if (usable) circles.indices.filter { ci -> out.none { it.circle == ci } } else emptyList()
        // without usable circles, count spots of wordy text far from any date
        var spots = 0
        if (!usable) {
            // An orphan is a line with at least 4 letters that lies more than 7 character sizes
            // from every dated entry.
            val orphans = obs.filter { it.text.count(Char::isLetter) >= 4 &&
                out.none { h -> it.box.distanceTo(h.box) < h.box.charSize * 7.0 } }
            val sp = mutableListOf<Box>()
            for (o in orphans) {
                // Orphans within 6 character sizes of an existing spot join it, so a spot is
                // counted once.
                if (sp.none { it.distanceTo(o.box) < maxOf(it.charSize, o.box.charSize) * 6.0 }) sp.add(o.box)
            }
            spots = sp.size
        }
        return GroupResult(out, obs.size, spots, if (usable) circles else emptyList(), unread, usable, note)
    }
}
