package com.dalrono.coinvalue.data

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Coin identification from a list of per-coin observations.
 *
 * Each body has an expected diameter. Measured pixel radii only carry size
 * information relative to each other, so when several coins are measured the
 * unknown pixel-to-mm scale is marginalised over a grid. Colour, legend and
 * date readings act as per-coin factors on the class prior (bodies..., other).
 *
 * Stateless and platform-free: the pipeline is "photo -> coins -> this call".
 */
class CoinIdentifier(private val seed: Seed) {

    val specs: CoinSpecs = seed.coinSpecs
    val bodies: List<BodySpec> = specs.bodies

    /**
     * Series ids missing from the seed are dropped.
     */
    private val bodySeries: Map<String, List<Series>> = bodies.associate { b ->
        b.id to b.series.mapNotNull { sid -> seed.allSeries.firstOrNull { it.id == sid } }
    }
    private val bodyDenoms: Map<String, Set<String>> =
        bodySeries.mapValues { (_, ss) -> ss.map { seed.denomOfSeries(it.id).id }.toSet() }
    /**
     * If a series is listed under two bodies, the last body wins.
     */
    private val seriesBody: Map<String, String> =
        bodies.flatMap { b -> b.series.map { it to b.id } }.toMap()

    /**
     * Throws if the id is not a known body.
     */
    fun body(id: String): BodySpec = bodies.first { it.id == id }
    fun bodyOfSeries(seriesId: String): String? = seriesBody[seriesId]
    fun seriesOf(bodyId: String): List<Series> = bodySeries[bodyId] ?: emptyList()
    fun denomsOf(bodyId: String): Set<String> = bodyDenoms[bodyId] ?: emptySet()

    private fun gauss(x: Double, s: Double) = exp(-0.5 * (x / s) * (x / s)) / (s * sqrt(2 * Math.PI))

    /**
     * Size likelihood: narrow Gaussian mixed with a wider tail Gaussian.
     */
    private fun sizeLik(x: Double, s: Double): Double =
        (1 - specs.sizeTailWeight) * gauss(x, s) +
            specs.sizeTailWeight * gauss(x, s * specs.sizeTailScale)

    // ---- non-size modality factors (each >0) -------------------------------

    fun yearFactor(b: BodySpec, year: Int?, conf: Double): Double {
        if (year == null) return 1.0
        val ok = seriesOf(b.id).any { it.covers(year) && !it.notMinted(year) }
        // A year outside the body's minted range scales by 0.005 to 0.5. For example, confidence
        // 0.9 gives 0.05.
        return if (ok) 1.0 else max(0.01, 1 - conf) * 0.5
    }

    fun hintFactor(b: BodySpec, h: DenomHint?): Double {
        if (h == null) return 1.0
        // With the cap at 0.97 a match scores 0.1 to 0.973 and a mismatch never drops below 0.013.
        // For example, confidence 0.8 gives 0.82 on a match and 0.03 on a mismatch.
        val c = h.confidence.coerceIn(0.0, 0.97)
        // A series id, when present, decides the match and the denomination is ignored.
        val match = if (h.seriesId != null) h.seriesId in b.series else h.denomId in denomsOf(b.id)
        return if (match) 0.1 + 0.9 * c else 0.1 * (1 - c) + 0.01
    }

    /**
     * Per-coin prior + non-size likelihood over classes (bodies..., other), normalised.
     */
    private fun nonSize(o: CoinObs, opt: IdOptions, priorPower: Double): DoubleArray {
        val v = DoubleArray(bodies.size + 1)
        val anchorBody = o.anchorBody      // user-confirmed body wins outright
        if (anchorBody != null && bodies.any { it.id == anchorBody }) {
            // The other bodies keep a tiny non-zero share and the other class stays at 0. An
            // anchor naming no known body falls through to normal scoring.
            bodies.forEachIndexed { i, b -> v[i] = if (b.id == anchorBody) 1.0 else 0.0001 * b.prior }
            val s = v.sum(); for (i in v.indices) v[i] /= s
            return v
        }
        val year = if (opt.useYear) o.year else null
        bodies.forEachIndexed { i, b ->
            var p = b.prior.pow(priorPower)
            if (opt.useColor && o.color != null) p *= ColorModel.likelihood(b.colorMix(year), o.color)
            if (opt.useOcr) p *= hintFactor(b, o.hint)
            if (opt.useYear) p *= yearFactor(b, o.year, o.yearConfidence)
            v[i] = p
        }
        var other = specs.other.prior.pow(priorPower)
        if (opt.useColor && o.color != null)
            other *= ColorModel.likelihood(
                mapOf(Metal.GREY to 0.5, Metal.COPPER to 0.3, Metal.GOLDEN to 0.2), o.color)
        // Any legend reading counts against other, in the same way as a mismatch.
        if (opt.useOcr && o.hint != null) other *= 0.01 + 0.1 * (1 - o.hint.confidence.coerceIn(0.0, 0.97))
        v[bodies.size] = other
        val s = v.sum(); for (i in v.indices) v[i] /= s
        return v
    }

    /**
     * Identifies every coin in the photo. With size enabled and at least two
     * measured coins, the unknown log scale is marginalised over a grid; the
     * grid weights use the prior raised to scalePriorPower.
     */
    fun identify(coins: List<CoinObs>, opt: IdOptions = IdOptions()): List<CoinIdent> {
        // With no bodies, every coin is reported as other with certainty.
        if (coins.isEmpty() || bodies.isEmpty()) {
            return coins.map {
                CoinIdent(listOf(BodyP(OTHER, 1.0)), IdBucket.UNKNOWN, listOf("No coin data loaded"))
            }
        }
        val sig0 = opt.sigma ?: specs.measurementSigma
        val pi = coins.map { nonSize(it, opt, 1.0) }
        // The scale-prior copy is used only to weight grid points; each coin's posterior rows use
        // pi, which is built with power 1.
        val piScale = coins.map { nonSize(it, opt, specs.scalePriorPower) }
        val nT = bodies.size
        val logD = bodies.map { ln(it.diameterMm) }
        // Added in quadrature. For example, 0.03 and 0.04 give 0.05.
        val sig = bodies.map { sqrt(sig0 * sig0 + it.extraSigma * it.extraSigma) }
        val oLo = ln(specs.other.minMm); val oHi = ln(specs.other.maxMm)
        val oUni = 1.0 / (oHi - oLo)
        // A single coin, or any coin with no radius, carries no relative size, so only the
        // non-size scores are used.
        val sized = opt.useSize && coins.size > 1 && coins.all { it.rPx > 0 }

        // posteriors[coin][class]
        val post: List<DoubleArray> = if (!sized) {
            pi
        } else {
            // Grid over the log pixel-per-mm scale covering every coin's plausible range.
            val logD2 = coins.map { ln(2 * it.rPx) }
            // A smaller lk means more mm per pixel. The smallest coin read at other's largest size
            // sets the low end, and the largest coin at other's smallest size sets the high end,
            // each with a 0.20 margin.
            val lk0 = (logD2.min() - oHi) - 0.20
            val lk1 = (logD2.max() - oLo) + 0.20
            val step = sig0 / 4
            // Four grid points per sigma. A log range of 3 with sigma 0.03 gives 401 points, and
            // sigma must be positive.
            val grid = ((lk1 - lk0) / step).toInt() + 1

            val logAccum = DoubleArray(grid)
            val perK = Array(grid) { Array(coins.size) { DoubleArray(nT + 1) } }
            for (ki in 0 until grid) {
                val lk = ki * step + lk0
                var logsumThis = 0.0
                for (ci in coins.indices) {
                    val mm = logD2[ci] - lk
                    // Partial outlines widen the size likelihood by at most 2.5 times.
                    val widen = 1.0 / coins[ci].outlineCoverage.coerceIn(0.4, 1.0)
                    val row = perK[ki][ci]
                    var s = 0.0; var u = 0.0
                    // Within other's mm range this is a uniform density on log diameter; a small
                    // flat floor means other never gets exactly zero outside that range.
                    val junk = (if (oLo <= mm && mm <= oHi) oUni else 0.0) + JUNK_DENSITY * JUNK_W
                    for (t in 0 until nT) {
                        val g = sizeLik(mm - logD[t], sig[t] * widen)
                        row[t] = pi[ci][t] * g; s += row[t]
                        u += piScale[ci][t] * g
                    }
                    row[nT] = pi[ci][nT] * junk; s += row[nT]; u += piScale[ci][nT] * junk
                    // u is this coin's likelihood at this scale, weighted by the scale prior.
                    // Summing logs treats the coins as independent given the scale, and the 1e-300
                    // floor keeps ln finite.
                    logsumThis += ln(max(u, 1e-300))
                    for (t in 0..nT) row[t] /= max(s, 1e-300)
                }
                logAccum[ki] = logsumThis
            }
            val maxLog = logAccum.max()
            // Subtracting the largest log weight keeps exp from underflowing, so the best scale
            // always gets weight 1.
            val w = DoubleArray(grid) { exp(logAccum[it] - maxLog) }
            val ws = w.sum()
            coins.indices.map { ci ->
                val result = DoubleArray(nT + 1)
                for (ki in 0 until grid) {
                    val wk = w[ki] / ws
                    // Skipped weights are dropped, so a result may sum slightly below 1.
                    if (wk < 1e-12) continue   // negligible scale hypotheses
                    for (t in 0..nT) result[t] += perK[ki][ci][t] * wk
                }
                result
            }
        }
        val plain = coins.indices.map { ci -> decide(coins[ci], post[ci], opt, coins.size, sized) }
        return withConflicts(coins, plain, opt, sized)
    }

    /**
     * Size and colour disagree: size alone is confident in a body with little
     * copper, yet the coin looks clearly copper relative to the others. Adds a
     * note, never overrides the identification.
     */
    private fun withConflicts(
        coins: List<CoinObs>, ids: List<CoinIdent>, opt: IdOptions, sized: Boolean
    ): List<CoinIdent> {
        if (!sized || !opt.useColor) return ids
        val cand = coins.indices.filter { i ->
            val c = coins[i].color
            c != null && c.relative && c.quality >= 0.6 && coins[i].anchorBody == null &&
                ColorModel.family(c).let { it.first == Metal.COPPER && it.second >= 0.9 }
        }
        if (cand.isEmpty()) return ids
        // This recursive call turns colour off, so its own conflict check returns at once and the
        // recursion never goes deeper than one level.
        val sizeOnly = identify(coins, opt.copy(useColor = false))
        return ids.mapIndexed { i, id ->
            if (i !in cand) return@mapIndexed id
            val s = sizeOnly[i].top
            if (s.bodyId == OTHER || s.p < specs.highAt) return@mapIndexed id
            val b = body(s.bodyId)
            val copperFrac = b.colorMix(coins[i].year)[Metal.COPPER] ?: 0.0
            if (copperFrac >= 0.05) return@mapIndexed id
            id.copy(colorConflict = "By size this is a ${b.label.lowercase()}, but it looks copper next to the other " +
                "coins. Usually plating, toning or the light. Check its weight: only if weight and edge also disagree " +
                "could it be a wrong-planchet coin.")
        }
    }

    private fun decide(o: CoinObs, p: DoubleArray, opt: IdOptions, n: Int, sized: Boolean): CoinIdent {
        val bodyIds = bodies.map { it.id } + OTHER
        val ranked = bodyIds.indices.map { BodyP(bodyIds[it], p[it]) }.sortedByDescending { it.p }
        val top = ranked.first()
        val bucket = when {
            // An anchor gives HIGH only when it also comes out on top.
            o.anchorBody != null && top.bodyId == o.anchorBody -> IdBucket.HIGH   // user said it
            top.bodyId == OTHER    -> IdBucket.UNKNOWN
            // OTHER is tested first, so it never reaches HIGH or MEDIUM.
            top.p >= specs.highAt  -> IdBucket.HIGH
            top.p >= specs.mediumAt-> IdBucket.MEDIUM
            else                   -> IdBucket.UNKNOWN
        }
        val ev = mutableListOf<String>()
        if (o.anchorBody != null)
            ev.add("You confirmed this coin")
        if (opt.useSize) ev.add(
            when {
                n == 1 -> "Size: no other coin in the photo to compare with"
                sized  -> "Size: compared with ${n - 1} other coin${if (n == 2) "" else "s"} in the photo"
                else   -> "Size: not measured" }
        )
        o.color?.takeIf { opt.useColor }?.let { c ->
            val (fam, pf) = ColorModel.family(c)
            ev.add("Colour: looks ${fam.id} (${(pf * 100).toInt()}%, colour quality ${(100 * c.quality).toInt()}%" +
                (if (c.note.isNotBlank()) "; ${c.note}" else "") + ")")
        }
        o.hint?.takeIf { opt.useOcr }?.let { ev.add("Legend read: \"${it.phrase}\"") }
        o.year?.takeIf { opt.useYear }?.let { ev.add("Date read: $it") }
        return CoinIdent(ranked, bucket, ev, anchored = o.anchorBody != null)
    }

    // --- tilt correction ------------------------------------------------------

    private class PlaneFit(val gx: Double, val gy: Double, val sdBefore: Double, val sdAfter: Double)

    /**
     * Fit e(u,v) = ln(d_pixels) - ln(d_mm) as a weighted plane and return its
     * gradient together with the weighted spread of e before and after removing
     * the plane. A small ridge stabilises the fit; per-axis tilt is clamped to
     * ±MAX_TILT. The plane is centred internally.
     */
    private fun fitPlane(u: List<Double>, v: List<Double>, e: List<Double>, w: List<Double>): PlaneFit? {
        val sw = w.sum(); if (sw <= 0) return null
        val mu = u.indices.sumOf { w[it] * u[it] } / sw
        val mv = u.indices.sumOf { w[it] * v[it] } / sw
        val me = u.indices.sumOf { w[it] * e[it] } / sw
        var suu = 0.0; var svv = 0.0; var suv = 0.0; var sue = 0.0; var sve = 0.0; var see = 0.0
        for (i in u.indices) {
            val du = u[i] - mu; val dv = v[i] - mv; val de = e[i] - me
            suu += w[i] * du * du; svv += w[i] * dv * dv; suv += w[i] * du * dv
            sue += w[i] * du * de; sve += w[i] * dv * de; see += w[i] * de * de
        }
        /**
         * A ridge of 2% of total weight on the diagonal pulls the tilt toward zero when the coins
         * lie nearly on a line.
         */
        val ridge = 0.02 * sw
        val a = suu + ridge; val c = svv + ridge
        val det = a * c - suv * suv
        if (det <= 1e-12) return null
        /**
         * This solves the centred 2x2 normal equations by Cramer's rule.
         */
        val gx = ((c * sue - suv * sve) / det).coerceIn(-MAX_TILT, MAX_TILT)
        val gy = ((a * sve - suv * sue) / det).coerceIn(-MAX_TILT, MAX_TILT)
        var sr = 0.0
        for (i in u.indices) {
            val r = (e[i] - me) - gx * (u[i] - mu) - gy * (v[i] - mv)
            sr += w[i] * r * r
        }
        return PlaneFit(gx, gy, sqrt(see / sw), sqrt(sr / sw))
    }

    /**
     * Joint identify: base call first, then iteratively fit a tilt plane across
     * confidently-identified coins and re-run identify with corrected radii.
     * Stops when too few coins are sure, the fit does not reduce the spread
     * enough, or the top bodies no longer change. The size evidence line gets
     * a tilt note when a correction was applied.
     * Only applied with useSize && coins.size >= MIN_TILT_COINS.
     */
    fun identifyJoint(coins: List<CoinObs>, opt: IdOptions = IdOptions()): List<CoinIdent> {
        val base = identify(coins, opt)
        if (!opt.useSize || coins.size < MIN_TILT_COINS || coins.any { it.x == null || it.y == null || it.rPx <= 0 })
            return base
        val xs = coins.map { it.x!! }; val ys = coins.map { it.y!! }
        val mx = xs.average(); val my = ys.average()
        // Positions are scaled by the larger extent of the coin spread, so u and v fall roughly in
        // -1..1. The floor of 1 avoids dividing by zero when all coins share a point.
        val span = max(max(xs.max() - xs.min(), ys.max() - ys.min()), 1.0)
        val u = xs.map { (it - mx) / span }; val v = ys.map { (it - my) / span }

        var cur = base; var tilt: DoubleArray? = null
        for (round in 0 until 4) {
            val known = coins.indices.filter { i ->
                cur[i].top.bodyId != OTHER &&
                    (coins[i].anchorBody == cur[i].top.bodyId ||
                        (cur[i].top.p >= TILT_MIN_P && coins[i].outlineCoverage >= 0.8))
            }
            if (known.size < MIN_TILT_COINS) break
            // The shared pixel-to-mm scale ends up in the mean, which the centred fit removes.
            val e = known.map { ln(2 * coins[it].rPx) - ln(body(cur[it].top.bodyId).diameterMm) }
            val w = known.map { cur[it].top.p }
            val uu = known.map { u[it] }; val vv = known.map { v[it] }
            val fit = fitPlane(uu, vv, e, w) ?: break
            // Stops if the spread is already under about 2.5% in size, or if the plane removes
            // less than 40% of it.
            if (fit.sdBefore < TILT_MIN_SD || fit.sdAfter > fit.sdBefore * TILT_MAX_KEEP) break
            // Each round rescales the original radii, not the previous round's corrected ones;
            // only the identities used to pick and weight the voting coins carry over.
            val corrected = coins.mapIndexed { i, c ->
                c.copy(rPx = c.rPx * exp(-(fit.gx * u[i] + fit.gy * v[i])))
            }
            val next = identify(corrected, opt)
            // tilt is null in the first round, so a stable result can end the loop only after at
            // least two fits.
            val stable = next.map { it.top.bodyId } == cur.map { it.top.bodyId } && tilt != null
            cur = next
            tilt = doubleArrayOf(fit.gx, fit.gy)
            if (stable) break
        }
        val g = tilt ?: return base
        val mag = hypot(g[0], g[1])
        val dir = when {
            // An axis is named only when its component is at least twice the other.
            abs(g[1]) >= 2.0 * abs(g[0]) -> if (g[1] > 0) "toward the bottom" else "toward the top"
            abs(g[0]) >= 2.0 * abs(g[1]) -> if (g[0] > 0) "toward the right" else "toward the left"
            else -> "toward one corner"
        }
        // For example, a magnitude of 0.10 gives exp(0.1) - 1, which truncates to 10%.
        val pct = ((exp(mag) - 1) * 100).toInt()
        return cur.map { id ->
            // Attach the note to the coin's own size line.
            val ev = id.evidence.map { ln ->
                if (ln.startsWith("Size: compared with"))
                    ln + ", allowing for the phone's tilt (coins look about $pct% bigger $dir)"
                else ln
            }
            id.copy(evidence = ev)
        }
    }

    companion object {
        const val OTHER = "other"
        const val MIN_TILT_COINS = 4
        const val TILT_MIN_P = 0.55      // coin must be a believable body to vote
        const val TILT_MIN_SD = 0.025    // minimum spread before a tilt is fitted
        const val TILT_MAX_KEEP = 0.6    // required residual/before ratio
        const val MAX_TILT = 0.30        // per-axis tilt clamp

        // Flat likelihood mass for junk / not-a-coin outlines.
        private val JUNK_DENSITY = 1.0 / (ln(100.0) - ln(3.0))
        private const val JUNK_W = 0.02          // prior mass on "noise / not a coin"
    }
}
