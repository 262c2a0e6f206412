/*
 * Turns a group scan's outline circles and read dates into numbered coin rows, decides which value
 * hits each row shows, and exports the rows as CSV or plain text. build balances colors across
 * outlined and loose coins, identifies outlined coins jointly and loose ones one by one, sorts
 * everything into reading order and hands each coin to row. row settles body, series, composition
 * and title, taking hits from gatedReasons or from the known body's own denominations. gate then
 * copies each row's hits back onto its GroupResult date. Confirmed coins are looked up by circle
 * index for outlined coins and by the negative looseKey for loose ones, so one map serves both.
 */
package com.dalrono.coinvalue.data

import java.util.Locale

object CoinList {
    const val EXPORT_TITLE = "Change Sleuth: Find Valuable Coins"

    /**
     * Written unchanged into the id_version column of every CSV row.
     */
    const val ID_VERSION = "coin-id-0.7.4"

    // How many ranked guesses an unknown coin's row offers
    const val SHOWN_GUESSES = 2

    // Minimum denomination probability before a hit of each kind is shown
    const val SILVER_MIN_P = 0.15
    const val OTHER_MIN_P = 0.15
    const val VARIETY_MIN_P = 0.20
    /**
     * Also the floor for a whole denomination in gatedReasons: below it no hit of any kind is
     * shown, colonial and pre-1965 hits included.
     */
    const val KEY_MIN_P = 0.05

    // Coin radius estimated from the height of a read date's characters
    const val RADIUS_PER_CHAR = 6.0

    // Key for a date that has no outline circle, kept apart from circle indices
    fun looseKey(dateIndex: Int): Int = -1 - dateIndex

    /**
     * Outlined rows key by circle index; loose rows key by the date's position, so the date at
     * index 2 keys as -3.
     */
    fun keyOf(row: CoinRow, result: GroupResult): Int =
        row.circle ?: looseKey(result.dates.indexOf(row.date))

    // Mint suffix for the date text; colonial mints get none
    fun mintText(seed: Seed, mint: String?): String =
        if (mint != null && seed.mint(mint)?.colonial != true) Estimator.mintSuffix(mint) else ""

    /**
     * Returns rows numbered from 1 in reading order, outlined coins first in the pre-sort list,
     * with confirmed coins overriding what the identifier and date reader found.
     */
    fun build(
        seed: Seed,
        ider: CoinIdentifier,
        result: GroupResult,
        obs: List<TextObs>,
        colors: List<ColorFeature?>,
        confirmed: Map<Int, ConfirmedCoin>,
        settings: HitSettings,
        honorees: List<Pair<String, String>>,
        extra: GroupScanSeed = seed.groupScan,
        looseColor: (GroupDate) -> ColorFeature? = { null },
    ): List<CoinRow> {
        val slots = mutableListOf<Slot>()
        val circles = result.circles
        // Dates without an outline circle (all dates when outlines weren't used)
        val loose = result.dates.filter { !result.outlinesUsed || it.circle == null }
        // Circle colors are taken by index, with null for missing entries; when outlines are
        // unused this is empty and every balanced entry belongs to a loose date.
        val circleCols: List<ColorFeature?> =
            if (result.outlinesUsed) circles.indices.map {
                colors.getOrNull(it)
            } else emptyList()
        // Circle and loose colors are balanced together, then split again
        val balanced = ColorModel.relativeBalance(
            circleCols +
                loose.map { if (it.manual) null else looseColor(it) },
        )
        // Shadows the parameter: the first circleCols.size balanced colors are the circles' in
        // index order, and the rest line up with loose by position, manual dates having
        // contributed null.
        val colors = balanced.take(circleCols.size)
        val looseCols = balanced.drop(circleCols.size)
        if (result.outlinesUsed) {
            for (i in circles.indices) {
                val c = circles[i]
                // Only the first date bound to this circle feeds its observation.
                val d = result.dates.firstOrNull { it.circle == i }
                val y = confirmed[i]?.year ?: d?.year
                // A date's own hint wins; otherwise the hint is derived from the circle and nearby
                // text.
                val hint = d?.denomHint ?: GroupScanner.circleHint(seed, obs, c, honorees, y)
                val manualY = confirmed[i]?.year != null || d?.manual == true
                // A confirmed or manually entered year counts as certain; a circle with no date
                // gets 0.0.
                val yc = if (manualY) 1.0 else (d?.confidence ?: 0.0)
                slots.add(
                    Slot(
                        i, d,
                        CoinObs(
                            c.r.toDouble(),
                            colors.getOrNull(i), hint,
                            y, yearConfidence = yc, outlineCoverage = c.sizeTrust.toDouble(), anchorBody = confirmed[i]?.bodyId,
                            x = c.cx.toDouble(), y = c.cy.toDouble(),
                        ),
                        hint, confirmed[i],
                    ),
                )
            }
        }
        // Joint identification returns one result per slot in slot order, which the zip below
        // relies on.
        val sizedIds = ider.identifyJoint(slots.map { it.obs })
        val looseConf = loose.map { confirmed[looseKey(result.dates.indexOf(it))] }
        val looseObs = loose.mapIndexed { i, d ->
            val estR = d.box.textHeight?.takeIf {
                it > 1f && !d.manual
            }?.let { it * RADIUS_PER_CHAR } ?: 0.0
            CoinObs(
                estR, looseCols.getOrNull(i), d.denomHint, d.year,
                if (d.manual) 1.0 else d.confidence,
                outlineCoverage = 0.4, anchorBody = looseConf[i]?.bodyId,
            )
        }
        // Loose coins are identified independently of each other and of the circles.
        val looseIds = ider.identify(looseObs)
        val all = slots.zip(sizedIds) + loose.mapIndexed { i, d ->
            Slot(null, d, looseObs[i], d.denomHint, looseConf[i]) to looseIds[i]
        }
        // Upper median for even counts: radii 30, 40, 50, 60 give 50; with no circles, 100 is
        // used.
        val medR = circles.map { it.r }.sorted().let { if (it.isEmpty()) 100f else it[it.size / 2] }
        fun xy(s: Slot): Pair<Float, Float> = when (val ci = s.circle) {
            // Loose coins are placed by their date box center, falling back to 0 when there is no
            // box.
            null -> (s.date?.box?.cx ?: 0f) to (s.date?.box?.cy ?: 0f)
            else -> circles[ci].cx to circles[ci].cy
        }

        // Reading order: rows of coins about two median radii tall, then left to right
        val ordered = all.sortedWith(
            compareBy(
                { (s, _) ->
                    (xy(s).second / (2 * medR)).toInt()
                },
                { (s, _) ->
                    xy(s).first
                },
            ),
        )
        // With medR 50, centers at y 90 and y 130 land in bands 0 and 1, so the first is numbered
        // earlier whatever its x.
        return ordered.mapIndexed { i, (s, id) -> row(seed, ider, i + 1, s.circle, s.date, id, s.conf, s.hint, settings, extra) }
    }

    fun row(
        seed: Seed, ider: CoinIdentifier, n: Int, circle: Int?, date: GroupDate?,
        id: CoinIdent, conf: ConfirmedCoin?, hint: DenomHint?,
        settings: HitSettings, extra: GroupScanSeed = seed.groupScan,
    ): CoinRow {
        // A user confirmation overrides the identified body and the read year and mint field by
        // field.
        val body = conf?.bodyId ?: id.answer
        val year = conf?.year ?: date?.year
        val mint = conf?.mint ?: date?.mint
        val notes = mutableListOf<String>()
        var series: String? = null
        var options: List<Series> = emptyList()
        var comp: String? = null
        // Default hits merge all likely denominations; they are replaced below when the body is
        // known and a year exists.
        var reasons = if (year != null) gatedReasons(seed, ider, year, mint, id, settings, extra) else emptyList()
        if (body != null) {
            val r = SeriesRules.resolve(seed, ider, body, year, mint, conf?.seriesId ?: hint?.seriesId)
            options = r.series
            // A confirmed series is kept only if the resolver still offers it; otherwise the
            // resolver's single answer, which may be null.
            series = (conf?.seriesId?.takeIf { sid -> r.series.any { it.id == sid } }) ?: r.single?.id
            // Composition comes from the chosen series for this year and mint, else from the
            // resolver.
            comp = series?.let { seed.series(it).compositionFor(year, mint) } ?: r.composition
            notes.addAll(r.notes)
            // With a known body, hits come from its own denominations and series
            if (year != null) {
                val denomIds = ider.denomsOf(body); val bodySeries = ider.seriesOf(body)
                // Hits without a series are kept; others must belong to one of the body's series,
                // and to the chosen series when there is one. Duplicates by text are dropped and
                // heavier kinds sort first.
                reasons = denomIds
                    .flatMap { HitRules.reasons(seed, year, mint, it, settings, extra) }
                    .filter { h -> h.seriesId == null || bodySeries.any { it.id == h.seriesId } }
                    .filter { h -> series == null || h.seriesId == null || h.seriesId == series }
                    .distinctBy { it.text }.sortedByDescending { it.kind.weight }
            }
        }
        id.colorConflict?.let { notes.add(it) }
        // Only unconfirmed medium-bucket identifications are worded as probable.
        val probable = conf == null && id.bucket == IdBucket.MEDIUM
        val pretty = body?.let { ider.body(it) }
        val yearStr = year?.let { "$it${mintText(seed, mint)}" }
        // Cases are tried in order, so an unknown body or a probable one never shows series
        // options even when a year is known.
        val title = when {
            pretty == null -> "Unknown coin${yearStr?.let { " · $it" } ?: ""}"
            probable -> "Probably a ${pretty.label.lowercase()}${yearStr?.let { " · $it" } ?: ""}"
            series != null && yearStr != null -> "$yearStr ${seed.series(series).name}"
            yearStr != null && options.size > 1 ->
                "$yearStr ${pretty.label.lowercase()}: ${options.joinToString(" or ") { it.name }}?"
            yearStr != null -> "$yearStr ${pretty.label.lowercase()}"
            else -> "${pretty.label} · date not read"
        }
        val sub = mutableListOf<String>()
        if (pretty == null) {
            // Up to SHOWN_GUESSES ranked bodies other than OTHER are offered, in ranked order.
            val guesses = id.ranked.filter { it.bodyId != CoinIdentifier.OTHER }.take(SHOWN_GUESSES)
                .map { ider.body(it.bodyId).label.lowercase() }
            sub.add("Maybe a ${guesses.joinToString(" or ")}? Tap to choose")
        } else if (probable) sub.add("Probable, tap to confirm")
        comp?.let { sub.add(if (probable) "probably $it" else it) }
        if (conf != null) sub.add("confirmed by you")
        return CoinRow(
            n, circle, date, id, body, series, options, year, mint, comp,
            reasons, conf != null, title, sub.joinToString(" · "), notes, hint,
        )
    }

    // Observations for outline circles alone, with their colors balanced against each other
    fun outlineObs(circles: List<Circle>, colors: List<ColorFeature?>): List<CoinObs> {
        // Unlike build, circles here are balanced only against each other, with no loose colors.
        val balanced = ColorModel.relativeBalance(circles.indices.map { colors.getOrNull(it) })
        return circles.mapIndexed { i, c ->
            CoinObs(c.r.toDouble(), balanced[i], outlineCoverage = c.sizeTrust.toDouble(), x = c.cx.toDouble(), y = c.cy.toDouble())
        }
    }

    // Denominations of the answer when known, otherwise of the top shown guesses
    fun shownDenoms(ider: CoinIdentifier, id: CoinIdent): Set<String> =
        (id.answer?.let { listOf(it) }
            ?: id.ranked.filter { it.bodyId != CoinIdentifier.OTHER }.take(SHOWN_GUESSES).map { it.bodyId })
            .flatMap { ider.denomsOf(it) }.toSet()

    // Probability per denomination, each body's probability split evenly over its denominations
    fun denomProbs(ider: CoinIdentifier, id: CoinIdent): Map<String, Double> {
        // Each body's probability is split evenly: a body at 0.6 with two denominations gives each
        // 0.3, and a second body at 0.2 sharing one of them lifts that one to 0.5. OTHER
        // contributes nothing.
        val out = HashMap<String, Double>()
        for (bp in id.ranked) {
            if (bp.bodyId == CoinIdentifier.OTHER) continue
            val dens = ider.denomsOf(bp.bodyId)
            for (d in dens) out[d] = (out[d] ?: 0.0) + bp.p / dens.size
        }
        return out
    }

    // Year-correct name of a denomination
    private fun denomName(seed: Seed, d: String, year: Int): String = when {
        // Nickels dated before 1866 are named half dimes; other denominations use the seed name
        // cut at " (" and lowercased.
        d == "nickel" && year < 1866 -> "half dime"
        d == "nickel" -> "nickel"
        d == "cent" -> "cent"
        else -> seed.denom(d).name.substringBefore(" (").lowercase()
    }

    // "a, b or c"
    private fun list(xs: List<String>): String = xs.joinToString(", ").replace(Regex(", (?=[^,]*\$)"), " or ")

    // Hits merged across the likely denominations, each worded by which denomination it applies to;
    // silver hits are merged into a single line
    fun gatedReasons(
        seed: Seed, ider: CoinIdentifier, year: Int, mint: String?, id: CoinIdent,
        settings: HitSettings, extra: GroupScanSeed = seed.groupScan,
    ): List<HitReason> {
        // Years before the parser's minimum skip denomination gating and get
        // denomination-independent hits.
        if (year < OcrParser.MIN_YEAR) return HitRules.reasons(seed, year, mint, null, settings, extra)
        // Only denominations that exist and have a series in this year
        val probs = denomProbs(ider, id).filterKeys {
            // Drops denominations unknown to the seed or with no series in this year, before any
            // threshold is applied.
            it in seed.denominations.map { d -> d.id } && seed.seriesForYear(it, year).isNotEmpty()
        }
        val shown = shownDenoms(ider, id)
        val out = mutableListOf<HitReason>()
        val silverHit = mutableListOf<String>(); val silverMiss = mutableListOf<String>()
        val silverLine = HashMap<String, String>()
        // Highest probability first, so silverHit and silverMiss list the likeliest denominations
        // first.
        for ((d, p) in probs.entries.sortedByDescending { it.value }) {
            if (p < KEY_MIN_P) continue
            val name = denomName(seed, d, year)
            val allR = HitRules.reasons(seed, year, mint, d, settings, extra)
            val isSilver = allR.any { it.kind == HitKind.SILVER }
            // Silver is tracked only at 0.15 or more; each denomination there goes to the hit list
            // if any of its hits is silver, else to the miss list.
            if (p >= SILVER_MIN_P) {
                if (isSilver) { silverHit.add(name); silverLine[name] = allR.first { it.kind == HitKind.SILVER }.text }
                else silverMiss.add(name)
            }
            for (r in allR) {
                // Silver uses MAX_VALUE so it is never emitted one denomination at a time;
                // colonial and pre-1965 pass any probability that survived the 0.05 floor.
                val min = when (r.kind) {
                    HitKind.VARIETY -> VARIETY_MIN_P
                    HitKind.KEY, HitKind.SEMI_KEY -> KEY_MIN_P
                    HitKind.SILVER -> Double.MAX_VALUE // merged into one line below
                    HitKind.COLONIAL, HitKind.PRE1965 -> 0.0
                    else -> OTHER_MIN_P
                }
                if (p < min) continue
                // Variety and other hits only for denominations the row shows
                if ((r.kind == HitKind.VARIETY || min == OTHER_MIN_P) && d !in shown) continue
                // Colonial and pre-1965 text is kept as is; other text becomes, for example, "Key
                // date (if it's a cent)."
                val worded = if (r.kind == HitKind.COLONIAL || r.kind == HitKind.PRE1965) r.text
                else "${r.text.trimEnd().removeSuffix(".")} (if it's a $name)."
                out.add(r.copy(text = worded))
            }
        }
        // With dime and quarter hitting and nickel missing in 1964: "1964: silver if it's a dime
        // or quarter. It could also be a nickel, which isn't silver in 1964."
        if (settings.silver && silverHit.isNotEmpty()) {
            val miss = if (silverMiss.isNotEmpty()) " It could also be a ${list(silverMiss)}, which isn't silver in $year." else ""
            val t = if (silverHit.size == 1) "${silverLine.getValue(silverHit[0]).trimEnd().removeSuffix(".")} (if it's a ${silverHit[0]}).$miss"
            else "$year: silver if it's a ${list(silverHit)}.$miss"
            out.add(HitReason(HitKind.SILVER, t))
        }
        return out.distinctBy { it.text }.sortedByDescending { it.kind.weight }
    }

    // Dates with a row take its hits and a new score; dates without one keep only key and colonial hits
    fun gate(result: GroupResult, rows: List<CoinRow>): GroupResult = result.copy(
        dates = result.dates.map { d ->
            rows.firstOrNull { it.date === d }?.let {
                // Rows are matched by identity, so an equal but distinct date object gets no row;
                // the score is recomputed from the row's hits, the date confidence and whether a
                // body is known.
                val r = it.reasons
                d.copy(reasons = r, score = HitRules.score(r, d.confidence, it.bodyId != null))
            } ?: d.copy(reasons = d.reasons.filter { r -> r.kind in listOf(HitKind.KEY, HitKind.COLONIAL) })
        },
    )

    // Quotes a CSV field when it contains a comma, quote or newline
    private fun csv(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    /**
     * One comment line, one header, then one line per row with 13 fields quoted only where needed.
     */
    fun toCsv(seed: Seed, ider: CoinIdentifier, rows: List<CoinRow>): String {
        val sb = StringBuilder()
        sb.appendLine("# $EXPORT_TITLE, coin list export. Estimates only, not an appraisal. Hits mean worth a closer look, not confirmed valuable.")
        sb.appendLine("n,denomination,series,year,mint,composition,confidence,confidence_pct,hits,evidence,confirmed_by_user,seed_version,id_version")
        for (r in rows) {
            val s = listOf(
                r.n.toString(),
                r.bodyId?.let { ider.body(it).label } ?: "unknown",
                r.seriesId?.let { seed.series(it).name } ?: r.seriesOptions.joinToString(" or ") { it.name },
                r.year?.toString() ?: "", r.mint ?: "", r.composition ?: "",
                if (r.confirmed) "Confirmed" else r.ident.bucket.label,
                "%.0f".format(Locale.US, 100 * r.ident.confidence),
                r.reasons.joinToString("; ") { (if (r.probable) "probable " else "") + it.kind.label },
                r.ident.evidence.joinToString("; "),
                if (r.confirmed) "yes" else "no",
                seed.meta.seedVersion, ID_VERSION,
            ).map { csv(it) }
            sb.appendLine(s.joinToString(","))
        }
        return sb.toString()
    }

    /**
     * One line per row with title, subtitle, status and hit kinds, then a fixed caution and the
     * seed's disclaimer.
     */
    fun toText(seed: Seed, rows: List<CoinRow>): String = buildString {
        appendLine("Coins in this photo (${rows.size}), $EXPORT_TITLE")
        for (r in rows) {
            append("${r.n}. ${r.title}")
            if (r.subtitle.isNotEmpty()) append(" (${r.subtitle})")
            append(" [${if (r.confirmed) "confirmed" else r.ident.bucket.label}]")
            if (r.reasons.isNotEmpty()) append(" Hits: " + r.reasons.joinToString("; ") { (if (r.probable) "probable " else "") + it.kind.label.lowercase() })
            appendLine()
        }
        appendLine()
        append("Identification is automatic and can be wrong; errors and varieties are never detected, only suggested to check. ${seed.meta.disclaimer}")
        appendLine()
    }
}
