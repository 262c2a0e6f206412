package com.dalrono.coinvalue.data

import kotlin.math.hypot

/**
 * Finds the coins in a close-up frame and picks the main coin. Another coin is
 * used as a size reference only if it isn't cut off, its outline is complete,
 * its own identification is confident and its colour family is clear. If there
 * is no safe reference, the main coin is identified alone.
 */
object CloseScan {
    const val MIN_MAIN_COVERAGE = 0.7f
    const val MIN_COVERAGE = 0.8f
    const val REF_MIN_P = 0.75

    data class Found(
        val main: Circle?, val mainColor: ColorFeature?,
        val ref: Circle? = null, val refBody: String? = null,
        val refColor: ColorFeature? = null, val refNote: String? = null,
        val workW: Int = 0,
    )

    fun find(ider: CoinIdentifier, px: IntArray, w: Int, h: Int): Found {
        val (lo, hi) = CircleDetector.radiusRange(w, h, null)
        // A failed detection counts as "no coins".
        val circles = runCatching {
            CircleDetector.detectCoins(px, w, h, CircleDetector.Params(lo, hi)).coins
        }.getOrDefault(emptyList())
        if (circles.isEmpty()) return Found(null, null)
        val cx = w / 2f
        val cy = h / 2f

        // Main coin: the largest well-covered coin over the frame centre, else the
        // coin closest to the centre relative to its radius.
        val bigEnough = circles.filter { it.coverage >= 0.6f && it.contains(cx, cy, 1.2f) }
        /**
         * The `!!` cannot fail because `circles` is non-empty here. The fallback scores distance
         * over radius, so a coin 50 px off-centre with r=100 (0.5) beats one 30 px off with r=40
         * (0.75).
         */
        val main = bigEnough.maxByOrNull { it.r }
            ?: circles.minByOrNull {
                hypot((it.cx - cx).toDouble(), (it.cy - cy).toDouble()) / it.r
            }!!

        // Only coins of a plausible size next to the main coin are considered.
        val candidates = circles.filter { it.r >= main.r * 0.45f && it.r <= main.r * 2.2f }

        // Measure colour once per candidate and balance the colours together.
        val colors = ColorModel.relativeBalance(
            candidates.map { CoinColor.extract(px, w, h, it, circles) }
        )
        val colorOf = candidates.indices.associate { candidates[it] to colors[it] }
        val mainColor = colorOf[main] ?: CoinColor.extract(px, w, h, main, circles)

        /**
         * Identity comparison, so only the main circle object itself is excluded.
         */
        val others = candidates.filter { it !== main }
        if (others.isEmpty()) return Found(main, mainColor)

        // Pick the reference: not cut off, complete outline, confidently identified
        // and with a clear colour family. Otherwise keep a note explaining why not.
        var refNote: String? = null
        /**
         * Largest visible area first, since the first coin passing every check is returned. For
         * example, 0.9×1.0=0.9 is tried before 0.95×0.9=0.855.
         */
        val orderByArea = others.sortedByDescending { it.coverage * it.inFrame }
        for (c in orderByArea) {
            // A poorly covered main coin rejects every candidate, each time with the cut-off note.
            if (c.coverage < MIN_COVERAGE || c.inFrame < 0.95f || main.coverage < MIN_MAIN_COVERAGE) {
                refNote = "another coin is visible but it is cut off or its outline is " +
                    "incomplete, so it wasn't used for size"
                // The note is overwritten each pass, so it describes the last rejected candidate.
                continue
            }
            // A candidate without a colour is skipped and leaves the note unchanged.
            val feat = colorOf[c] ?: continue
            val (fam, pFam) = ColorModel.family(feat)
            // A zero radius makes this trial rely on colour only, with no size.
            val trial = ider.identify(listOf(CoinObs(rPx = 0.0, color = feat))).first()
            if (trial.top.bodyId != CoinIdentifier.OTHER && trial.top.p >= REF_MIN_P &&
                pFam >= 0.9 && feat.quality >= 0.5
            ) {
                return Found(main, mainColor, c, trial.top.bodyId, feat)
            }
            refNote = "another coin is visible (looks ${fam.id}) but its type isn't clear " +
                "enough to use it for size"
        }
        return Found(main, mainColor, refNote = refNote)
    }

    /**
     * Identify, anchoring on the reference coin when one passed [find]'s checks,
     * else on the main coin alone without size.
     */
    fun identify(
        ider: CoinIdentifier, f: Found, color: ColorFeature?,
        hint: DenomHint?, year: Int?, yearConf: Double,
    ): CoinIdent {
        val mainObs = CoinObs(
            rPx = f.main?.r?.toDouble() ?: 0.0,
            color = color, hint = hint, year = year,
            yearConfidence = if (year != null) yearConf else 0.0,
            outlineCoverage = f.main?.sizeTrust?.toDouble() ?: 1.0,
        )
        val ref = f.ref
        val refBody = f.refBody
        // A missing main coin also lands here, even if a reference was recorded.
        if (f.main == null || ref == null || refBody == null) {
            // No usable reference coin: identify without size.
            val alone = ider.identify(listOf(mainObs.copy(rPx = 0.0))).first()
            return alone.copy(
                evidence = alone.evidence.map { ev ->
                    if (ev.startsWith("Size:"))
                        "Size: one coin alone can't be sized, so size wasn't used" +
                            (f.refNote?.let { " ($it)" } ?: "")
                    else ev
                } + noColor(color) + flipTip(hint, color),
            )
        }
        // Reference observation, tied to the body it was identified as.
        val refObs = CoinObs(
            rPx = ref.r.toDouble(), color = f.refColor,
            outlineCoverage = ref.sizeTrust.toDouble(),
            anchorBody = refBody,
        )
        // The reference observation carries its body id, so its size anchors the main coin's.
        val pick = ider.identify(listOf(mainObs, refObs)).first()
        val refLabel = ider.body(refBody).label.lowercase()
        return pick.copy(
            evidence = pick.evidence.map { ev ->
                if (ev.startsWith("Size:")) "Size: compared with the $refLabel also in " +
                    "the picture (its colour makes it a $refLabel)" else ev
            } + noColor(color) + flipTip(hint, color),
        )
    }

    /** Evidence line added when no colour could be measured. */
    fun noColor(color: ColorFeature?): List<String> =
        if (color != null) emptyList() else listOf(
            "Colour: not reliable in this photo (the coin's outline wasn't found), so " +
                "colour wasn't used. Fill more of the frame with the coin.")

    /** When no denomination hint was read, suggest scanning the back. */
    fun flipTip(hint: DenomHint?, color: ColorFeature?): List<String> {
        if (hint != null) return emptyList()
        // The coin examples are appended only for a grey-family colour.
        val grey = color != null && ColorModel.family(color).first == Metal.GREY
        return listOf("Tip: the denomination is usually spelled out on the back" +
            (if (grey) " (a Jefferson nickel's FIVE CENTS and MONTICELLO, a dime's " +
                "ONE DIME, a quarter's QUARTER DOLLAR)" else "") + ". Scan the other side too.")
    }
}
