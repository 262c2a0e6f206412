package com.dalrono.coinvalue.data

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Extracts a colour feature for one coin, robust to photo lighting.
 *
 * Two things are combined:
 *  1. A white-balance gain computed from the *local background* around the coin
 *     (the table/paper). A neutral table reads ~neutral Lab; a yellowish light
 *     reads positive b*. We derive per-channel gains that pull that cast back to
 *     neutral, and apply the same gains to the coin — so a warm light doesn't
 *     make a silver coin look gold.
 *  2. The coin colour sampled from the band between 0.12 and 0.8 of the radius,
 *     skipping glare, taking trimmed-median Lab of those pixels.
 *
 * The quality score drops when the background is missing or too coloured to
 * trust the cast, and with the share of glare.
 */
object CoinColor {

    fun extract(
        px: IntArray, w: Int, h: Int, c: Circle,
        others: List<Circle> = emptyList(),
    ): ColorFeature? {
        // 1) linear background and the white-balance gains (and their trust)
        val bg = background(px, w, h, c, others)
        var gain = doubleArrayOf(1.0, 1.0, 1.0)
        var q = 1.0
        var note = "white balance from the table"
        if (bg == null) {
            q *= 0.6; note = "no table visible around the coin"
        } else {
            val bgLab = Lab.fromLinear(bg[0], bg[1], bg[2])
            val chroma = hypot(bgLab[1], bgLab[2])
            // atan2 gives -180..180 degrees; shifting to 0..360 lets the 220-290 range match.
            var hue = Math.toDegrees(atan2(bgLab[2], bgLab[1])); if (hue < 0) hue += 360
            // casts with hue 40-100deg (yellow/orange) or 220-290deg (blue) are
            // corrected up to chroma 45. Low chroma counts as neutral at any L*
            // above 15, rather than assuming the bg is light.
            val reliableCast = (hue in 40.0..100.0 || hue in 220.0..290.0)
            // Low chroma (≤8) counts as neutral at any hue; above 8, only yellow/orange or blue
            // casts up to 45 are corrected. Backgrounds at L* ≤ 15 never get gains. This rule must
            // match whiteBalance.
            if (bgLab[0] > 15 && (chroma <= 8 || (reliableCast && chroma <= 45))) {
                val lbar = (bg[0] + bg[1] + bg[2]) / 3.0
                // Gains scale each channel to the mean of the three, so the background becomes
                // neutral grey at its own brightness. E.g. bg (0.6, 0.5, 0.3) gives mean 0.467 and
                // gains (0.78, 0.93, 1.56). The 1e-4 floor stops a zero channel from dividing by
                // zero.
                gain = doubleArrayOf(
                    lbar / max(bg[0], 1e-4),
                    lbar / max(bg[1], 1e-4),
                    lbar / max(bg[2], 1e-4),
                )
                if (chroma > 8) { q *= 0.8; note = "light cast corrected from the table" }
            } else {
                // coloured/dark/uncorrectable background -> no gains; trust
                // the colour less.
                q *= 0.5
                note = "coloured table: colour less reliable"
            }
        }

        // 2) sample the coin band, collect white-balanced linear RGB
        val r0 = c.r * 0.12
        val r1 = c.r * 0.80
        val rL = ArrayList<Double>(); val gL = ArrayList<Double>(); val bL = ArrayList<Double>()
        var total = 0; var clipped = 0
        // About 40 samples per radius, so the cost does not grow with coin size. E.g. r = 200
        // gives step 5.
        val step = max(1, (c.r / 40).toInt())
        var yy = (c.cy - r1).toInt()
        while (yy <= c.cy + r1) {
            var xx = (c.cx - r1).toInt()
            while (xx <= c.cx + r1) {
                // Pixels outside the image are skipped and not counted in total.
                if (xx in 0 until w && yy in 0 until h) {
                    val d = hypot(xx.toDouble() - c.cx, yy.toDouble() - c.cy)
                    if (d in r0..r1) {
                        total++
                        val p = px[yy * w + xx]
                        val r = (p shr 16) and 0xFF
                        val g = (p shr 8) and 0xFF
                        val b = p and 0xFF
                        // skip near-clipped glare
                        if (max(r, max(g, b)) >= 250 || min(r, min(g, b)) >= 235) {
                            clipped++
                        } else {
                            val lin = Lab.linear(p)
                            rL.add(lin[0] * gain[0]); gL.add(lin[1] * gain[1]); bL.add(lin[2] * gain[2])
                        }
                    }
                }
                xx += step
            }
            yy += step
        }
        // Null when fewer than 20 unclipped samples remain, including a coin that is almost all
        // glare.
        if (total == 0 || rL.size < 20) return null

        // trimmed medians: drop the darkest 15%
        val ys = ArrayList<Double>()
        for (i in rL.indices) ys.add(0.2126 * rL[i] + 0.7152 * gL[i] + 0.0722 * bL[i])
        // The luminance index floor(n·0.15) is always in range because n ≥ 20 here. Ties at the
        // cut are kept, so more than 85% may survive.
        val cut = ys.sorted()[(ys.size * 0.15).toInt()]
        val keep = ys.indices.filter { ys[it] >= cut }
        fun med(list: List<Double>): Double {
            // For even sizes this takes the upper middle element. Channels are medianed
            // separately, so the result need not be a real pixel.
            val s = list.sorted(); return s[s.size / 2]
        }
        val r = med(keep.map { rL[it] }); val g = med(keep.map { gL[it] }); val b = med(keep.map { bL[it] })
        val lab = Lab.fromLinear(r, g, b)

        // the more glare, the lower the quality
        val clipFrac = clipped.toDouble() / total
        // E.g. 30% clipped samples multiplies quality by 0.7.
        q *= (1.0 - clipFrac).coerceIn(0.0, 1.0)
        if (lab[0] < 15) { q *= 0.5; note += "; very dark" }

        return ColorFeature(lab[0], lab[1], lab[2], q.coerceIn(0.0, 1.0), note)
    }

    /**
     * Colour around the date, used where there is no coin outline.
     *
     * Samples a ring around [cx,cy] (ring width scaled with the text height),
     * estimates the background over the whole photo, and keeps pixels that
     * clearly differ from it.
     *
     * If there aren't enough differing pixels we return null.
     */
    fun nearText(
        px: IntArray, w: Int, h: Int, cx: Float, cy: Float, charH: Float,
        avoid: List<Pair<Float, Float>> = emptyList(),
    ): ColorFeature? {
        // A non-positive charH would give an empty ring and a zero step.
        if (charH <= 0f) return null
        // Background from the whole photo, excluding disks around the avoid
        // points and the date itself.
        val bgRgb = globalBackground(px, w, h, avoid + listOf(cx to cy), charH * 7f) ?: return null
        val bgLab = Lab.fromLinear(bgRgb[0], bgRgb[1], bgRgb[2])
        val wb = whiteBalance(bgRgb)
        val gain = wb.first; val qBg = wb.second; val note = wb.third

        val rL = ArrayList<Double>(); val gL = ArrayList<Double>(); val bL = ArrayList<Double>()
        val ys = ArrayList<Double>()
        var total = 0
        // annulus between 0.9 and 2.6 character heights out; step scales with charH.
        val r0 = charH * 0.9; val r1 = charH * 2.6
        // Positions are fractional and truncated when indexing, but the step is never below 1 px.
        val step = max(1.0, charH / 6.0)
        var y = cy - r1
        while (y <= cy + r1) {
            var x = cx - r1
            while (x <= cx + r1) {
                val xi = x.toInt(); val yi = y.toInt()
                val d = hypot(x - cx, y - cy)
                if (xi in 0 until w && yi in 0 until h && d in r0..r1) {
                    total++
                    val p = px[yi * w + xi]
                    val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
                    if (max(r, max(g, b)) < 250 && min(r, min(g, b)) < 235) {
                        // keep only pixels that clearly differ from the background
                        val lab = Lab.fromRgb(p)
                        val dE = sqrt((lab[0] - bgLab[0]).pow(2) + (lab[1] - bgLab[1]).pow(2) + (lab[2] - bgLab[2]).pow(2))
                        // Plain Euclidean ΔE in Lab; 10 or less is treated as background.
                        if (dE > 10.0) {
                            val lin = Lab.linear(p)
                            rL.add(lin[0] * gain[0]); gL.add(lin[1] * gain[1]); bL.add(lin[2] * gain[2])
                            ys.add(0.2126 * (lin[0] * gain[0]) + 0.7152 * (lin[1] * gain[1]) + 0.0722 * (lin[2] * gain[2]))
                        }
                    }
                }
                x += step
            }
            y += step
        }
        // too few differing pixels: no colour
        if (rL.size < 15 || total == 0) return null
        val cutoff = ys.sorted()[(ys.size * 0.15).toInt()]
        val keep = ys.indices.filter { ys[it] >= cutoff }
        fun med(l: List<Double>) = l.sorted()[l.size / 2]
        val lab = Lab.fromLinear(med(keep.map { rL[it] }), med(keep.map { gL[it] }), med(keep.map { bL[it] }))
        // more differing pixels -> higher quality;
        // quality never exceeds 0.7 since this is a fallback, not the coin band.
        val sampleFrac = rL.size.toDouble() / total
        // sampleFrac saturates at 0.5. E.g. sampleFrac 0.25 with qBg 1 gives 0.7 × 0.75 = 0.525.
        val q = (0.7 * qBg * (0.5 + 0.5 * (sampleFrac / 0.5).coerceAtMost(1.0))).coerceIn(0.0, 0.7)
        return ColorFeature(lab[0], lab[1], lab[2], q, "sampled around the date (no outline); $note")
    }

    /**
     * Fallback colour when no coin outline is found: sample a band along the
     * photo's EDGES (the table), and the central coin area, then treat the coin
     * as whatever is NOT near that background colour. Quality is capped well
     * below a measured coin. Returns null if the photo is too uniform to tell a
     * coin apart.
     */
    fun guide(px: IntArray, w: Int, h: Int): ColorFeature? {
        // The edge band is 6% of the shorter side, at least 2 px.
        val margin = max(2, (min(w, h) * 0.06).toInt())
        // 1) gather edge (table) pixels and their spread
        val rE = ArrayList<Double>(); val gE = ArrayList<Double>(); val bE = ArrayList<Double>()
        // About 150 samples across the shorter side.
        val step = max(1, min(w, h) / 150)
        for (y in 0 until h step step) for (x in 0 until w step step) {
            val onEdge = x < margin || x >= w - margin || y < margin || y >= h - margin
            if (!onEdge) continue
            val lin = Lab.linear(px[y * w + x]); rE.add(lin[0]); gE.add(lin[1]); bE.add(lin[2])
        }
        if (rE.size < 30) return null
        fun med(l: List<Double>) = l.sorted()[l.size / 2]
        val bg = doubleArrayOf(med(rE), med(gE), med(bE))
        val bgLab = Lab.fromLinear(bg[0], bg[1], bg[2])
        val wb = whiteBalance(bg); val gain = wb.first; val qBg = wb.second; val wbNote = wb.third

        // background noise from the edge, for an adaptive ΔE threshold
        val noise = ArrayList<Double>()
        for (y in 0 until h step step) for (x in 0 until w step step) {
            val onEdge = x < margin || x >= w - margin || y < margin || y >= h - margin
            if (!onEdge) continue
            val lab = Lab.fromRgb(px[y * w + x])
            noise.add(sqrt((lab[0] - bgLab[0]).pow(2) + (lab[1] - bgLab[1]).pow(2) + (lab[2] - bgLab[2]).pow(2)))
        }
        noise.sort()
        // Threshold is the 95th-percentile edge ΔE plus 4, and never below 12. noise has the same
        // count as rE, so it is non-empty here. The coerce keeps the index in range.
        val thr = max(12.0, noise[(noise.size * 0.95).toInt().coerceAtMost(noise.size - 1)] + 4.0)

        // 2) coin = central pixels clearly different from the table
        val rL = ArrayList<Double>(); val gL = ArrayList<Double>(); val bL = ArrayList<Double>()
        val ys = ArrayList<Double>()
        val cx = w / 2.0; val cy = h / 2.0
        // Only a centred disk of 0.45 of the shorter side is treated as the coin.
        val radius = min(w, h) * 0.45
        var total = 0
        for (y in 0 until h step step) for (x in 0 until w step step) {
            val d = hypot(x - cx, y - cy)
            if (d > radius) continue
            total++
            val p = px[y * w + x]
            val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
            if (max(r, max(g, b)) >= 250 || min(r, min(g, b)) >= 235) continue
            val lab = Lab.fromRgb(p)
            val dE = sqrt((lab[0] - bgLab[0]).pow(2) + (lab[1] - bgLab[1]).pow(2) + (lab[2] - bgLab[2]).pow(2))
            if (dE > thr) {
                val lin = Lab.linear(p)
                rL.add(lin[0] * gain[0]); gL.add(lin[1] * gain[1]); bL.add(lin[2] * gain[2])
                ys.add(0.2126 * (lin[0] * gain[0]) + 0.7152 * (lin[1] * gain[1]) + 0.0722 * (lin[2] * gain[2]))
            }
        }
        val frac = if (total == 0) 0.0 else rL.size.toDouble() / total
        // need a plausible coin-sized region differing from the table
        if (rL.size < 30 || frac < 0.04) return null

        val cutoff = ys.sorted()[(ys.size * 0.15).toInt()]
        val keep = ys.indices.filter { ys[it] >= cutoff }
        fun medv(l: List<Double>) = l.sorted()[l.size / 2]
        val lab = Lab.fromLinear(medv(keep.map { rL[it] }), medv(keep.map { gL[it] }), medv(keep.map { bL[it] }))
        // capped: a guide is less precise than a measured coin. Scale with how much we found.
        val q = (0.6 * qBg * (0.4 + frac).coerceAtMost(1.0)).coerceIn(0.0, 0.6)
        // whiteBalance notes say "background"; here that background is the photo's edge band.
        return ColorFeature(lab[0], lab[1], lab[2], q, "coin outline not found; ${wbNote.replace("background", "photo's edge")}")
    }

    /** Median linear RGB of the background away from all avoid-points. */
    fun globalBackground(px: IntArray, w: Int, h: Int, avoid: List<Pair<Float, Float>>, radius: Float): DoubleArray? {
        val rL = ArrayList<Double>(); val gL = ArrayList<Double>(); val bL = ArrayList<Double>()
        // The step is chosen for roughly 4000 samples over the whole image, at least 2. The grid
        // starts at step/2 so samples sit in cell centres.
        val step = max(2, sqrt(w.toDouble() * h / 4000).toInt())   // ~4000 samples max
        for (y in (step / 2) until h step step) for (x in (step / 2) until w step step) {
            if (avoid.none { (ax, ay) -> hypot(x.toDouble() - ax, y.toDouble() - ay) < radius }) {
                val lin = Lab.linear(px[y * w + x]); rL.add(lin[0]); gL.add(lin[1]); bL.add(lin[2])
            }
        }
        // Null when avoid disks leave fewer than 50 samples.
        if (rL.size < 50) return null
        fun med(l: List<Double>) = l.sorted()[l.size / 2]
        return doubleArrayOf(med(rL), med(gL), med(bL))
    }

    /**
     * Returns gains, a quality factor (1.0, 0.8 or 0.5) and a note, using the same acceptance rule
     * as extract.
     */
    private fun whiteBalance(bg: DoubleArray): Triple<DoubleArray, Double, String> {
        val bgLab = Lab.fromLinear(bg[0], bg[1], bg[2])
        val chroma = hypot(bgLab[1], bgLab[2])
        var hue = Math.toDegrees(atan2(bgLab[2], bgLab[1])); if (hue < 0) hue += 360
        val reliableCast = (hue in 40.0..100.0 || hue in 220.0..290.0)
        return if (bgLab[0] > 15 && (chroma <= 8 || (reliableCast && chroma <= 45))) {
            val lbar = (bg[0] + bg[1] + bg[2]) / 3.0
            val g = doubleArrayOf(lbar / max(bg[0], 1e-4), lbar / max(bg[1], 1e-4), lbar / max(bg[2], 1e-4))
            if (chroma > 8) Triple(g, 0.8, "light cast corrected from the background")
            else Triple(g, 1.0, "white balance from the background")
        } else Triple(doubleArrayOf(1.0, 1.0, 1.0), 0.5, "coloured background: colour less reliable")
    }

    /** Robust background linear RGB around the coin, from px on three rings outside it. */
    private fun background(px: IntArray, w: Int, h: Int, c: Circle, others: List<Circle>): DoubleArray? {
        val rL = ArrayList<Double>(); val gL = ArrayList<Double>(); val bL = ArrayList<Double>()
        val samples = 96
        for (k in 0 until samples) {
            // Three rings outside the rim at 96 angles give up to 288 samples.
            for (f in doubleArrayOf(1.25, 1.4, 1.6)) {
                val ang = 2 * PI * k / samples
                val sx = (c.cx + c.r * f * cos(ang)).toInt()
                val sy = (c.cy + c.r * f * sin(ang)).toInt()
                if (sx !in 0 until w || sy !in 0 until h) continue
                // Points inside another coin (scaled by 1.1) are skipped. The identity check keeps
                // c from excluding its own rings.
                if (others.any { it !== c && it.contains(sx.toFloat(), sy.toFloat(), 1.1f) }) continue
                val lin = Lab.linear(px[sy * w + sx])
                rL.add(lin[0]); gL.add(lin[1]); bL.add(lin[2])
            }
        }
        // Needs 24 of the 288 possible samples. Otherwise the coin is treated as having no visible
        // table.
        if (rL.size < 24) return null
        fun med(l: List<Double>): Double {
            val s = l.sorted(); return s[s.size / 2]
        }
        return doubleArrayOf(med(rL), med(gL), med(bL))
    }
}
