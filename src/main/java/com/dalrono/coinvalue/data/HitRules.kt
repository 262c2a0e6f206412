package com.dalrono.coinvalue.data

import kotlin.math.max

/**
 * What makes a find worth opening the file for. A hit means "worth a closer look",
 * not a guarantee.
 */
object HitRules {
    private val SILVER_DENOMS = setOf("nickel", "dime", "quarter", "half", "dollar", "three_cent", "twenty_cent")
    private val MASS_SILVER = setOf("mass_ne", "mass_willow", "mass_oak", "mass_pine")

    /** Key-date bucket from the key date's value against the series base, or null = just a listed date. */
    fun keyKind(seed: Seed, s: Series, k: KeyDate): HitKind? {
        // The silver base applies only in a silver year when the series has one; otherwise the
        // plain base is used.
        val base = (if (s.isSilverYear(k.year)) s.silverBase else null) ?: s.base
        // The "mid" grade is preferred, then the first value of any grade; a key date with no
        // values gets no bucket.
        val kv = k.values["mid"]?.firstOrNull() ?: k.values.values.firstOrNull()?.firstOrNull() ?: return null
        val bv = base["mid"]?.firstOrNull() ?: base.values.firstOrNull()?.firstOrNull() ?: return null
        // The 0.01 floor keeps a zero base value from dividing by zero. For example, key 150
        // against base 10 gives r = 15, which is KEY; key 5 against base 1 gives r = 5, which is
        // SEMI_KEY.
        val r = kv / max(bv, 0.01)
        return when {
            kv >= 100 && r >= 10 -> HitKind.KEY
            kv >= 3 && r >= 4 -> HitKind.SEMI_KEY
            else -> null
        }
    }

    /** An unread mint matches anything; a read mint must equal [wanted]. */
    private fun mintOk(read: String?, wanted: String?) = read == null || read == wanted

    /**
     * All reasons [year] (+ reader-detected [mint]) is a hit. In ask mode ([denomId] null)
     * the copy names the denomination each reason applies to.
     * [extra] carries group-scan notes (see GroupScanSeed).
     */
    fun reasons(seed: Seed, year: Int, mint: String?, denomId: String?, settings: HitSettings,
                extra: GroupScanSeed = GroupScanSeed()): List<HitReason> {
        // Pre-1793 dates skip every other rule; with colonial off they give no reasons.
        if (year < OcrParser.MIN_YEAR)
            return if (settings.colonial) listOf(colonialReason(seed, year, denomId)) else emptyList()
        val out = mutableListOf<HitReason>()

        // Commemorative series only count when the denomination is commemorative.
        val series = seed.seriesForYear(denomId, year).filter {
            denomId == "commemorative" || !it.id.startsWith("commem_")
        }
        val known = denomId != null

        fun forCoin(s: Series) =
            if (known) "" else " (if it's a ${seed.denomOfSeries(s.id).name.substringBefore(" (").lowercase()})"

        for (s in series) {
            val d = seed.denomOfSeries(s.id).id

            if (settings.keys) for (k in s.keyDates) {
                if (k.year != year || !mintOk(mint, k.mint)) continue
                if (k.label.contains("proof", ignoreCase = true)) continue  // proofs aren't circulated hits
                val kind = keyKind(seed, s, k) ?: continue
                // This is added only when the mint is unread and the key is not a P-mint coin.
                val attr = if (mint == null && k.mint != "P") " Check for the ${k.mint} mint mark." else ""
                out.add(
                    HitReason(kind, "${k.label}: ${kind.label.lowercase()} ${s.name}${forCoin(s)}.$attr", d, s.id))
            }

            if (settings.varieties) {
                val vs = seed.varieties.filter {
                    it.seriesId == s.id && it.year == year && mintOk(mint, it.mint)
                        && !it.name.contains("proof", ignoreCase = true)
                }
                // With three or more varieties, one line names the first three and adds an
                // ellipsis beyond three.
                if (vs.size > 2)
                    out.add(HitReason(HitKind.VARIETY,
                        "${year} ${s.name}: ${vs.size} known varieties to check " +
                            "(${vs.take(3).joinToString("; ") { it.name }}${if (vs.size > 3) "; …" else ""})" +
                            forCoin(s), d, s.id))
                else
                    vs.forEach { out.add(HitReason(HitKind.VARIETY, "${it.name}: check it${forCoin(s)}.", d, s.id)) }
            }

            if (settings.silver && d in SILVER_DENOMS && s.silver != null && s.isSilverYear(year)) {
                val pct = when {
                    s.id == "nickel_jefferson" -> "35% silver war nickel if the large mint mark is above Monticello"
                    s.id == "half_kennedy" && year >= 1965 -> "40% silver half"
                    s.id == "dollar_eisenhower" -> "40% silver only for S-mint collector coins"
                    else -> "90% silver ${seed.denomOfSeries(s.id).name.substringBefore(" (").lowercase()}"
                }
                val coin = if (known) "" else " (if it's that denomination)"
                out.add(HitReason(HitKind.SILVER, "$year: $pct$coin.", d, s.id))
            }

            if (settings.wheat && s.id == "cent_wheat")
                out.add(HitReason(HitKind.WHEAT,
                    "$year: wheat cent year${forCoin(s)}. Wheats are worth sorting, especially 1909–1933 and S/D mints.",
                    d, s.id))
        }

        // Group-scan notes.
        if (settings.notes) for (n in extra.notes) {
            // A note needs the year in range, a compatible denomination and mint, and a series of
            // its denomination in that year.
            if (year in n.from..n.to &&
                (denomId == null || n.denom == null || n.denom == denomId) &&
                (n.mint == null || mintOk(mint, n.mint)) &&
                (n.denom == null || seed.seriesForYear(n.denom, year).isNotEmpty()))
                out.add(HitReason(HitKind.NOTE, n.text, n.denom))
        }

        if (settings.allPre1965 && year < 1965 && out.none { it.kind == HitKind.PRE1965 })
            out.add(HitReason(HitKind.PRE1965, "$year: pre-1965 coin. Worth a closer look."))

        // In ask mode, fold several silver reasons into one line naming the candidate denominations.
        val silverRs = out.filter { it.kind == HitKind.SILVER }
        // Only in ask mode with two or more silver reasons; a single one keeps its own wording.
        if (!known && silverRs.size > 1) {
            out.removeAll(silverRs)
            val names = silverRs.mapNotNull { it.denomId?.let { d -> seed.denom(d).name.substringBefore(" (").lowercase() } }.distinct()
            out.add(HitReason(HitKind.SILVER,
                "$year: silver if it's a ${names.joinToString(", ").replace(Regex(", (?=[^,]*$)"), " or ")}."))
        }
        // Separate series can produce identical kind and text, so duplicates are dropped before
        // sorting strongest first.
        return out.distinctBy { it.kind to it.text }.sortedByDescending { it.kind.weight }
    }

    /**
     * Reason for a pre-1793 date: candidate colonial issues, replica warnings and advice.
     * [denomId] is honored only when it names a colonial denomination.
     */
    fun colonialReason(seed: Seed, year: Int, denomId: String?): HitReason {
        // A denomination that is not colonial is replaced by null here.
        val d = denomId?.takeIf { id -> seed.denominations.any { it.id == id && it.isColonial } }
        val cs = seed.seriesForYear(d, year).filter { seed.isColonialSeries(it.id) }
        val sb = StringBuilder("$year: pre-1793 date, before the U.S. Mint. ")
        if (cs.isEmpty())
            sb.append("No common colonial issue carries this date; re-check the digits and have it looked at. ")
        else {
            val names = cs.map { it.name.substringBefore(" (").substringBefore(" /") }.distinct()
            sb.append("Could be: ").append(names.take(6).joinToString(", "))
                .append(if (names.size > 6) " and others. " else ". ")
        }
        if (cs.any { it.id in MASS_SILVER })
            sb.append("Massachusetts silver is dated 1652 (Oak Tree twopence 1662). Genuine pieces are worth thousands to six figures, but most found today are souvenir replicas. ")
        if (year == 1776) sb.append("1776 is also on Bicentennial coins (1776–1976, the 1976 may be unread) and on Continental dollar replicas, which far outnumber real ones. ")
        // This checks the caller's denomId, so it fires only in ask mode.
        if (denomId == null && year in 1787..1792) sb.append("On a State quarter this would be the statehood year, not the coin's date. ")
        sb.append("Values swing hugely by variety and condition: get an expert attribution.")
        // The series id is attached only when exactly one colonial series matches.
        return HitReason(HitKind.COLONIAL, sb.toString(), d, cs.singleOrNull()?.id)
    }

    /**
     * Priority score: the strongest reason's weight, scaled by read confidence and by
     * whether the denomination is known, plus a small bonus per extra reason.
     * No reasons score 0.
     */
    fun score(reasons: List<HitReason>, readConfidence: Double, denomKnown: Boolean): Double {
        if (reasons.isEmpty()) return 0.0
        val top = reasons.maxOf { it.kind.weight }
        // With top weight 10, read confidence 0.6, unknown denomination and 3 reasons: 0.8 * 10 *
        // 0.8 + 0.04 * 2 = 6.48.
        return (if (denomKnown) 1.0 else 0.8) * top * (0.5 + 0.5 * readConfidence) + 0.04 * (reasons.size - 1)
    }
}
