package com.dalrono.coinvalue.data

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Classical-vision coin detector: gradient magnitude → non-max suppression →
 * percentile edges → Hough voting → local-maxima candidates → ring-density
 * scoring → NMS → size filter, plus a Lab validation pass that rejects
 * candidates whose contents look like the background surface, and a plain size filter.
 */
object CircleDetector {

    private const val ANGLE_BINS = 48
    private const val MIN_CLOTH_TEXTURE = 6.0

    data class Params(
        val rMin: Int,
        val rMax: Int,
        val edgePercentile: Float = 0.75f,
        val minCoverage: Float = 0.50f,
        val minExcessDensity: Float = 0.30f,
        val maxCandidates: Int = 250,
        /** Blur scales. */
        val blurSigmas: List<Float> = listOf(1.4f, 2.4f),
        /** Minimum fraction of a circle's rim that must be inside the frame. */
        val minInFrame: Float = 0.55f,
    )

    /** Radius range from the image size and, if known, the character height. */
    fun radiusRange(w: Int, h: Int, charHeight: Float?): Pair<Int, Int> {
        val minDim = minOf(w, h)
        if (charHeight != null && charHeight > 1f) {
            val rMin = (charHeight * 3.5f).roundToInt().coerceAtLeast(6)
            val rMax = (charHeight * 11f).roundToInt().coerceAtMost(minDim / 2)
            // Example: charHeight 10 gives 35..110. If the cap at minDim/2 leaves fewer than 5 px
            // of range, the size-based default is used instead.
            if (rMax > rMin + 4) return rMin to rMax
        }
        /**
         * Example: 1200×900 gives 20..225.
         */
        return maxOf(6, minDim / 45) to maxOf(12, minDim / 4)
    }

    /** Detect coin-like circles in a grayscale image (row-major, [0,255]). */
    fun detect(gray: FloatArray, w: Int, h: Int, p: Params): List<Circle> =
        filterBySize(nms(candidates(gray, w, h, p)))

    /** Combined candidate list across blur scales, before NMS. */
    fun candidates(
        gray: FloatArray, w: Int, h: Int, p: Params,
        sigmas: List<Float> = p.blurSigmas,
    ): List<Circle> {
        require(gray.size == w * h)
        val all = mutableListOf<Circle>()
        for (s in sigmas) all.addAll(detectAt(gray, w, h, p, s))
        return all
    }

    /** One detection pass at a single blur scale. */
    private fun detectAt(gray: FloatArray, w: Int, h: Int, p: Params, sigma: Float): List<Circle> {
        val blur = gaussian(gray, w, h, sigma)
        // 1. Sobel magnitude + direction.
        val mag = FloatArray(w * h)
        val gx = FloatArray(w * h)
        val gy = FloatArray(w * h)
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val i = y * w + x
                val a = blur[i - w - 1]; val b = blur[i - w]; val c = blur[i - w + 1]
                val d = blur[i - 1];                         val f = blur[i + 1]
                val g = blur[i + w - 1]; val e = blur[i + w]; val hh = blur[i + w + 1]
                val gxi = (c + 2f * f + hh) - (a + 2f * d + g)
                val gyi = (g + 2f * e + hh) - (a + 2f * b + c)
                gx[i] = gxi; gy[i] = gyi
                mag[i] = sqrt(gxi * gxi + gyi * gyi)
            }
        }
        // 2. Non-max suppression along gradient direction.
        val thinIdx = ArrayList<Int>()
        for (y in 2 until h - 2) {
            for (x in 2 until w - 2) {
                val i = y * w + x
                val m = mag[i]
                if (m < 4f) continue
                val ux = gx[i] / m; val uy = gy[i] / m
                // Rounding the unit gradient gives a neighbour offset in −1..1. The 2-px loop
                // margin keeps both neighbours inside the region where mag was computed.
                val ox = ux.roundToInt(); val oy = uy.roundToInt()
                val m1 = mag[i + oy * w + ox]
                val m2 = mag[i - oy * w - ox]
                if (m >= m1 && m >= m2) thinIdx.add(i)
            }
        }
        if (thinIdx.isEmpty()) return emptyList()
        // 3. Edge threshold: a percentile of the magnitudes of the NMS survivors.
        val surviving = thinIdx.map { mag[it] }.sorted()
        // Example: 1000 survivors at 0.75 give index 749. Ties at thr all pass, so slightly more
        // than a quarter can remain.
        val thr = surviving[((surviving.size - 1) * p.edgePercentile).toInt()]
        val edges = thinIdx.filter { mag[it] >= thr }.toIntArray()
        val ex = FloatArray(edges.size); val ey = FloatArray(edges.size)
        val eux = FloatArray(edges.size); val euy = FloatArray(edges.size)
        for ((k, i) in edges.withIndex()) {
            ex[k] = (i % w).toFloat(); ey[k] = (i / w).toFloat()
            eux[k] = gx[i] / mag[i]; euy[k] = gy[i] / mag[i]
        }
        // 4. Hough accumulator (both gradient directions, half resolution).
        val step = 2
        // The +1 leaves a cell for centres at x = w. Voting with both signs finds discs darker or
        // lighter than their surroundings.
        val aw = w / step + 1; val ah = h / step + 1
        val acc = IntArray(aw * ah)
        // Example: rMin 20, rMax 260 gives step 2, which caps each edge pixel at about 121 radii
        // per sign.
        val rStep = maxOf(1, (p.rMax - p.rMin) / 120)
        for (k in edges.indices) {
            var r = p.rMin
            while (r <= p.rMax) {
                for (sgn in intArrayOf(1, -1)) {
                    // toInt truncates toward zero, so centres just left of or above the frame
                    // (down to −2 px) still land in cell 0.
                    val cx = ((ex[k] + sgn * eux[k] * r) / step).toInt()
                    val cy = ((ey[k] + sgn * euy[k] * r) / step).toInt()
                    if (cx in 0 until aw && cy in 0 until ah) acc[cy * aw + cx]++
                }
                r += rStep
            }
        }
        // 5. 3x3 smoothing + local maxima in a neighbourhood of max(2, rMin/4) cells.
        val sm = IntArray(aw * ah)
        for (y in 1 until ah - 1) for (x in 1 until aw - 1) {
            var s = 0
            for (dy in -1..1) for (dx in -1..1) s += acc[(y + dy) * aw + x + dx]
            sm[y * aw + x] = s
        }
        // Votes here are 3×3 sums. Example: rMin 60, rStep 1 gives 60·0.94 ≈ 56. Small radii fall
        // back to the floor of 12.
        val minVotes = maxOf(12.0, p.rMin * (0.3 * PI) / rStep).toInt()
        val nb = maxOf(2, p.rMin / 4)
        val cands = ArrayList<Pair<Int, Int>>() // (accumulator index, votes)
        for (y in 1 until ah - 1) for (x in 1 until aw - 1) {
            val v = sm[y * aw + x]
            if (v < minVotes) continue
            var isMax = true
            for (dy in -nb..nb) for (dx in -nb..nb) {
                if (dx == 0 && dy == 0) continue
                val yy = y + dy; val xx = x + dx
                if (yy in 0 until ah && xx in 0 until aw) {
                    val n = sm[yy * aw + xx]
                    // Equal neighbours above or to the left win the tie, so a flat plateau yields
                    // exactly one maximum instead of several.
                    if (n > v || (n == v && (dy < 0 || (dy == 0 && dx < 0)))) { isMax = false; break }
                }
            }
            if (isMax) cands.add(y * aw + x to v)
        }
        cands.sortByDescending { it.second }
        // 6. Score each candidate by its best ring density.
        val scored = ArrayList<Circle>()
        for ((idx, _) in cands.take(p.maxCandidates)) {
            // Maps a cell back to the pixel centre of its 2×2 block: cell x becomes 2x + 1.
            val cx = (idx % aw) * step.toFloat() + step / 2f
            val cy = (idx / aw) * step.toFloat() + step / 2f
            val c = fitRadius(cx, cy, ex, ey, eux, euy, p, w, h) ?: continue
            scored.add(c)
        }
        // Drop circles centred outside the frame, too large, or mostly outside it.
        val confined = scored.filter { c ->
            c.cx >= 0 && c.cy >= 0 && c.cx < w && c.cy < h &&
                c.r < minOf(w, h) / 1.8f && c.inFrame >= p.minInFrame
        }
        // Each scale is suppressed here, and the merged scales are suppressed again by the caller.
        return nms(confined)
    }

    /**
     * Full pipeline: candidates on intensity and on chroma, NMS, Lab/texture
     * validation, then the size filter.
     */
    fun detectCoins(px: IntArray, w: Int, h: Int, p: Params): Validated {
        val gray = FloatArray(w * h) { i ->
            val c = px[i]
            // BT.601 luma weights on packed RGB. The top byte is ignored.
            0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)
        }
        // Chroma channel: (max − min) × 2.
        val sat = FloatArray(w * h) { i ->
            val c = px[i]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            (maxOf(r, g, b) - minOf(r, g, b)) * 2f
        }
        val merged = ArrayList<Circle>()
        merged.addAll(candidates(gray, w, h, p))
        // Chroma is run at a single scale, to find rims that contrast in colour but not in
        // brightness.
        merged.addAll(candidates(sat, w, h, p, listOf(1.8f)))
        val texture = fineTexture(gray, w, h)
        val v = validate(px, w, h, nms(merged), texture)
        val sized = filterBySize(v.coins)
        return v.copy(
            coins = sized,
            rejected = v.rejected + v.coins.filter { it !in sized }.map {
                Rejected(it, "size far from the other coins")
            },
        )
    }

    /** Lab samples of the annulus fLo..fHi·r, skipping other circles and blown highlights. */
    private fun labSamples(
        px: IntArray, w: Int, h: Int, c: Circle, fLo: Double, fHi: Double, others: List<Circle>,
    ): List<DoubleArray> {
        val out = ArrayList<DoubleArray>()
        // Sampling spacing scales with r, giving about 50 samples across the diameter. Example: r
        // 100 gives step 4.
        val step = maxOf(1.0, c.r / 25.0)
        var yy = c.cy - c.r * fHi
        while (yy <= c.cy + c.r * fHi) {
            var xx = c.cx - c.r * fHi
            while (xx <= c.cx + c.r * fHi) {
                val x = xx.toInt(); val y = yy.toInt()
                val f = hypot(xx - c.cx, yy - c.cy) / c.r
                if (x in 0 until w && y in 0 until h && f in fLo..fHi) {
                    // Exclude points inside another circle.
                    if (others.any { it !== c && it.contains(xx.toFloat(), yy.toFloat(), 1.1f) }) {
                        xx += step; continue
                    }
                    val p = px[y * w + x]
                    val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
                    val mx = maxOf(r, g, b)
                    // Skip blown highlights.
                    if (mx < 250) out.add(Lab.fromRgb(p))
                }
                xx += step
            }
            yy += step
        }
        return out
    }

    /**
     * Local texture energy: absolute deviation of each pixel from its 5x5 box
     * mean (clipped at the borders), via an integral image.
     */
    fun fineTexture(gray: FloatArray, w: Int, h: Int): FloatArray {
        val ii = DoubleArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var rs = 0.0
            for (x in 0 until w) {
                val v = gray[y * w + x].toDouble()
                rs += v
                // Each cell adds the row prefix sum to the cell above. Row 0 and column 0 stay
                // zero.
                ii[(y + 1) * (w + 1) + x + 1] = ii[y * (w + 1) + x + 1] + rs
            }
        }
        val out = FloatArray(w * h)
        for (i in 0 until w * h) {
            val x = i % w; val y = i / w
            val x0 = maxOf(0, x - 2); val x1 = minOf(w - 1, x + 2)
            val y0 = maxOf(0, y - 2); val y1 = minOf(h - 1, y + 2)
            // Windows shrink at the borders. Example: a corner pixel averages a 3×3 block of 9.
            val n = ((x1 - x0 + 1) * (y1 - y0 + 1)).toDouble()
            val s = ii[(y1 + 1) * (w + 1) + x1 + 1] - ii[y0 * (w + 1) + x1 + 1] -
                ii[(y1 + 1) * (w + 1) + x0] + ii[y0 * (w + 1) + x0]
            out[i] = abs(gray[i] - (s / n).toFloat())
        }
        return out
    }

    private fun meanAt(
        f: FloatArray, w: Int, h: Int, c: Circle, fLo: Double, fHi: Double, others: List<Circle>,
    ): Double {
        var sum = 0.0; var n = 0
        val step = maxOf(1.0, c.r / 25.0)
        var yy = c.cy - c.r * fHi
        while (yy <= c.cy + c.r * fHi) {
            var xx = c.cx - c.r * fHi
            while (xx <= c.cx + c.r * fHi) {
                val x = xx.toInt(); val y = yy.toInt()
                val d = hypot(xx - c.cx, yy - c.cy) / c.r
                if (x in 0 until w && y in 0 until h && d in fLo..fHi &&
                    others.none { it !== c && it.contains(xx.toFloat(), yy.toFloat(), 1.1f) }
                ) { sum += f[y * w + x]; n++ }
                xx += step
            }
            yy += step
        }
        return if (n == 0) 0.0 else sum / n
    }

    /**
     * Ring-density profile around a candidate centre: per radius band, the
     * density of edge pixels whose gradient points along the radius, checked for
     * excess over the background and for angular coverage. Returns the best
     * supported ring, or null.
     */
    private fun profile(
        cx: Float, cy: Float, ex: FloatArray, ey: FloatArray,
        eux: FloatArray, euy: FloatArray, p: Params, w: Int, h: Int,
    ): Circle? {
        // Bands run from rMin−1 to rMax+1 (index = round(r) − rMin + 1), so the three-band sums
        // below can reach one band past each end of the search range.
        val bands = p.rMax - p.rMin + 3
        val tangent = IntArray(bands); val total = IntArray(bands)
        val bins = Array(bands) { IntArray(ANGLE_BINS) }
        val scope = p.rMax + 2
        for (k in ex.indices) {
            val dx = ex[k] - cx; val dy = ey[k] - cy
            if (abs(dx) > scope || abs(dy) > scope) continue
            val r = sqrt(dx * dx + dy * dy)
            val ri = (r + 0.5f).toInt() - p.rMin + 1
            if (ri < 0 || ri >= bands || r < 1f) continue
            total[ri]++
            val tang = abs(eux[k] * dx / r + euy[k] * dy / r)
            // tang is |cos| of the angle between gradient and radius; 0.85 keeps edges within
            // about 32° of radial.
            if (tang < 0.85f) continue
            tangent[ri]++
            val bin = (((atan2(dy, dx) + Math.PI) / (2 * Math.PI)) * ANGLE_BINS).toInt().coerceIn(0, ANGLE_BINS - 1)
            bins[ri][bin]++
        }
        // Background edge density: 0.35 × the median per-band density of all edge pixels.
        val density = FloatArray(bands)
        for (i in 0 until bands) density[i] =
            total[i] / ((PI.toFloat() * 2f * maxOf(1, i + p.rMin - 1)))
        // The median covers all edge pixels, not only radial ones, so it tracks clutter near the
        // centre.
        val bg = density.sorted()[bands / 2] * 0.35f
        var best: Circle? = null
        val scored = ArrayList<Circle>()
        var bestCov = 0f
        for (i in 1 until bands - 1) {
            val r = (i + p.rMin - 1).toFloat()
            val circ = 2f * PI.toFloat() * r
            // Three adjacent bands are summed but divided by one circumference, so density here is
            // about three bands' worth; that is why the background is compared as 3 × bg.
            val c = tangent[i - 1] + tangent[i] + tangent[i + 1]
            val density = c / circ
            val excess = density - 3f * bg
            if (excess < p.minExcessDensity) continue
            // Rings partly outside the frame must also pass the density floor
            // on their visible part alone.
            val vis = inFrameBins(cx, cy, r, w, h)
            val visN = vis.count { it }
            if (visN == 0) continue
            // Example: 36 of 48 bins visible gives 0.75, and the visible density is c / (circ ×
            // 0.75).
            val inFrame = visN / ANGLE_BINS.toFloat()
            if (inFrame < 0.97f) {
                val visDensity = c / (circ * inFrame)
                if (visDensity - 3f * bg < p.minExcessDensity) continue
            }
            val perBin = c.toFloat() / visN
            // Example: r 40 gives circ ≈ 251 and circ/48 × 0.25 ≈ 1.31. The floor never drops
            // below one pixel per bin.
            val binFloor = maxOf(1f, minOf(perBin * 0.25f, circ / ANGLE_BINS * 0.25f))
            var covered = 0
            for (b in 0 until ANGLE_BINS) if (vis[b] && bins[i - 1][b] + bins[i][b] + bins[i + 1][b] >= binFloor) covered++
            val coverage = covered.toFloat() / visN
            if (coverage < p.minCoverage) continue
            // Excess is capped at 1.5 so density alone cannot outweigh coverage. A half-visible
            // ring is scaled by 0.75.
            val score = minOf(1.5f, excess) * coverage * (0.5f + 0.5f * inFrame)
            scored += Circle(cx, cy, r, coverage, score, inFrame)
            bestCov = maxOf(bestCov, coverage)
        }
        // Among rings within 85% of the best coverage, take the largest.
        for (s in scored) if (s.coverage >= bestCov * 0.85f) {
            if (best == null || s.r > best.r) best = s
        }
        val coarse = best ?: return null
        // Refine the radius by the count-weighted mean over the neighbouring radius bands.
        val i0 = coarse.r.toInt() - p.rMin + 1
        if (i0 in 1 until bands - 1) {
            var wsum = 0f; var rsum = 0f
            for (d in -1..1) { wsum += tangent[i0 + d].toFloat(); rsum += (coarse.r + d) * tangent[i0 + d] }
            if (wsum > 0f) return coarse.copy(r = rsum / wsum)
        }
        return coarse
    }

    /** Which of the angle bins of a circle's rim lie at least 3 px inside the frame. */
    private fun inFrameBins(cx: Float, cy: Float, r: Float, w: Int, h: Int): BooleanArray {
        val vis = BooleanArray(ANGLE_BINS)
        for (b in 0 until ANGLE_BINS) {
            // Bin centres use the same −π..π convention as the atan2 binning in profile, so vis[b]
            // and bins[..][b] describe the same arc.
            val a = -PI + (b + 0.5) / ANGLE_BINS * 2 * PI
            val x = cx + r * cos(a); val y = cy + r * sin(a)
            vis[b] = x >= 3 && y >= 3 && x <= w - 4 && y <= h - 4
        }
        return vis
    }

    private fun fitRadius(
        cx0: Float, cy0: Float, ex: FloatArray, ey: FloatArray,
        eux: FloatArray, euy: FloatArray, p: Params, w: Int, h: Int,
    ): Circle? {
        var best: Circle? = null
        // The accumulator is at 2-px resolution, so the profile is re-run on the 3×3 pixel offsets
        // and the best score is kept.
        for (dxy in -1..1) for (dxx in -1..1) {
            val c = profile(cx0 + dxx, cy0 + dxy, ex, ey, eux, euy, p, w, h) ?: continue
            if (best == null || c.score > best.score) best = c
        }
        return best
    }

    /** Non-maximum suppression: keep circles by descending score, dropping any that overlap a kept one. */
    fun nms(cs: List<Circle>, overlap: Float = 0.75f): List<Circle> {
        val kept = ArrayList<Circle>()
        val sorted = cs.sortedByDescending { it.score }
        for (c in sorted) {
            val overlaps = kept.any { k ->
                val d = hypot((k.cx - c.cx).toDouble(), (k.cy - c.cy).toDouble())
                // Example: two r = 20 circles 29 px apart overlap (limit 30) and the lower score
                // is dropped; 31 px apart both stay.
                d < (k.r + c.r) * overlap
            }
            if (!overlaps) kept.add(c)
        }
        return kept
    }

    /** Drop circles whose radius is far from the median of the set. */
    fun filterBySize(cs: List<Circle>, lo: Float = 0.45f, hi: Float = 2.3f): List<Circle> {
        // With fewer than three circles the median is not meaningful, so all are kept.
        if (cs.size < 3) return cs
        // For an even count this is the upper median. Example: radii 10, 20, 22, 24 give med 22
        // and keep 9.9..50.6.
        val med = cs.map { it.r }.sorted()[cs.size / 2]
        return cs.filter { it.r in med * lo..med * hi }
    }

    /** Separable Gaussian blur, row-major, kernel renormalised at the borders. */
    fun gaussian(src: FloatArray, w: Int, h: Int, sigma: Float): FloatArray {
        // Example: σ 1.4 gives radius 5 and 11 taps. Weights are unnormalised here because each
        // sum is divided by wsum.
        val radius = ceil(3f * sigma).toInt().coerceAtLeast(1)
        val k = FloatArray(2 * radius + 1) { i ->
            exp(-((i - radius) * (i - radius)) / (2f * sigma * sigma))
        }
        val tmp = FloatArray(w * h); val out = FloatArray(w * h)
        // horizontal
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                var v = 0f; var wsum = 0f
                for (dx in maxOf(-radius, -x)..minOf(radius, w - 1 - x)) {
                    val kw = k[dx + radius]
                    v += src[row + x + dx] * kw; wsum += kw
                }
                tmp[row + x] = v / wsum
            }
        }
        // vertical
        for (y in 0 until h) {
            for (x in 0 until w) {
                var v = 0f; var wsum = 0f
                for (dy in maxOf(-radius, -y)..minOf(radius, h - 1 - y)) {
                    val kw = k[dy + radius]
                    v += tmp[(y + dy) * w + x] * kw; wsum += kw
                }
                out[y * w + x] = v / wsum
            }
        }
        return out
    }

    private fun blur(src: FloatArray, w: Int, h: Int): FloatArray {
        // 5x5 binomial, separable, kernel renormalised at the borders.
        val k = floatArrayOf(1f, 4f, 6f, 4f, 1f)
        val tmp = FloatArray(w * h); val out = FloatArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var v = 0f; var wsum = 0f
            for (dx in -2..2) {
                val xx = x + dx
                if (xx in 0 until w) { v += src[y * w + xx] * k[dx + 2]; wsum += k[dx + 2] }
            }
            tmp[y * w + x] = v / wsum
        }
        for (y in 0 until h) for (x in 0 until w) {
            var v = 0f; var wsum = 0f
            for (dy in -2..2) {
                val yy = y + dy
                if (yy in 0 until h) { v += tmp[yy * w + x] * k[dy + 2]; wsum += k[dy + 2] }
            }
            out[y * w + x] = v / wsum
        }
        return out
    }

    // ── Lab colour validation ──

    data class Rejected(val circle: Circle, val reason: String)
    data class Validated(val coins: List<Circle>, val rejected: List<Rejected>)

    /**
     * Reject candidates whose contents look like the background surface: median
     * colour inside the rim vs. the annulus just outside it.
     */
    fun validate(
        px: IntArray, w: Int, h: Int, cs: List<Circle>,
        fine: FloatArray? = null,
    ): Validated {
        val coins = ArrayList<Circle>(); val rejected = ArrayList<Rejected>()
        for (c in cs) {
            val inL = labSamples(px, w, h, c, 0.15, 0.75, emptyList())
            val outL = labSamples(px, w, h, c, 1.15, 1.45, cs)
            // Too few interior samples to judge, so the candidate is accepted without the colour
            // and texture checks.
            if (inL.size < 20) { coins.add(c); continue }
            val iM = medLab(inL)
            // Must actually be metal: desaturated (grey/white) or warm (coin colours).
            val chroma = hypot(iM[1], iM[2])
            // Hue is the Lab a–b angle in 0..360°. Only strongly coloured interiors (chroma > 18)
            // need to fall in 25..102°.
            val hue = Math.toDegrees(atan2(iM[2], iM[1])).let { if (it < 0) it + 360 else it }
            if (chroma > 18 && hue !in 25.0..102.0) {
                rejected.add(Rejected(c, "colour not a coin metal (hue ${hue.toInt()}°)")); continue
            }
            if (outL.size < 20) { coins.add(c); continue }
            val oM = medLab(outL)
            val de = dist(iM, oM)
            val texture = outL.map { it[0] }.let { l -> val m = l.average(); sqrt(l.sumOf { (it - m) * (it - m) } / l.size) }
            // Background-like: ΔE to the ring below 6, or below 0.3 × the ring's lightness spread.
            if (de < max(6.0, 0.30 * texture)) {
                rejected.add(Rejected(c, "looks like the background (ΔE ${de.toInt()})")); continue
            }
            // Texture contrast: inside texture close to or above a textured ring's,
            // with only a modest colour difference, reads as cloth.
            if (fine != null) {
                val ti = meanAt(fine, w, h, c, 0.10, 0.75, emptyList())
                val tr = meanAt(fine, w, h, c, 1.15, 1.5, cs)
                // The ring must have texture of at least 6, so the ratio is not inflated by a
                // near-smooth surround.
                if (tr >= MIN_CLOTH_TEXTURE && (
                        (ti / tr > 0.80 && de < 12) ||
                        (ti / tr > 1.30 && de < 20))
                ) {
                    rejected.add(Rejected(c, "cloth texture inside (ratio ${"%.2f".format(ti / tr)}, ΔE ${de.toInt()})")); continue
                }
            }
            // Radius refine: outward rays from the fitted center to the face/background
            // colour crossing. Conservative: the face must be clearly distinct from the
            // background (ΔE ≥ 12), else the detected radius is kept; rays that run out
            // of the frame or into another circle are discarded; fewer than 24 rays or
            // amendments beyond 15% keep the fit.
            coins.add(refineRadius(px, w, h, c, iM, oM, cs))
        }
        return Validated(coins, rejected)
    }

    /**
     * Refine the radius along 64 outward rays: on each, the start of the first run
     * of three background-like samples between 0.8·r and 1.2·r; the median of these
     * crossings sets the new radius.
     */
    private fun refineRadius(
        px: IntArray, w: Int, h: Int, c: Circle, face: DoubleArray, bg: DoubleArray,
        cs: List<Circle>,
    ): Circle {
        // Below a ΔE of 12 between face and background the radius is left unchanged.
        if (dist(face, bg) < 12) return c
        val hits = ArrayList<Double>()
        for (k in 0 until 64) {
            val a = k.toDouble() * (2.0 * PI) / 64
            val ux = cos(a); val uy = sin(a)
            var run = 0; var firstF = -1.0
            var f = 0.80
            while (f <= 1.20) {
                val x = (c.cx + c.r * f * ux).toInt(); val y = (c.cy + c.r * f * uy).toInt()
                // −99 marks the ray as discarded, because it can never reach the run ≥ 3 test.
                if (x < 1 || y < 1 || x >= w - 1 || y >= h - 1) { run = -99; break }
                if (cs.any { it !== c && it.contains((c.cx + c.r * f * ux).toFloat(), (c.cy + c.r * f * uy).toFloat(), 1f) }) { run = -99; break }
                val n = mean3(px, w, x, y)
                val dFace = dist(n, face); val dBg = dist(n, bg)
                if (dBg < dFace) { if (run == 0) firstF = f; if (++run >= 3) break }
                else { run = 0; firstF = -1.0 }
                // A step of 0.5/r in f is half a pixel along the ray. Example: r 40 covers 16 px
                // in about 33 samples.
                f += 0.5 / c.r
            }
            if (run >= 3 && firstF > 0) hits.add(firstF)
        }
        if (hits.size < 24) return c
        hits.sort()
        val fRad = hits[hits.size / 2]
        // Example: r 40, median 1.05 gives 41.75. Results outside ±15% (34..46 here) keep the
        // original radius.
        val r = (c.r * fRad - 0.25).toFloat()
        return if (abs(r / c.r - 1f) <= 0.15f) c.copy(r = r) else c
    }

    private fun dist(a: DoubleArray, b: DoubleArray): Double =
        sqrt((a[0]-b[0])*(a[0]-b[0]) + (a[1]-b[1])*(a[1]-b[1]) + (a[2]-b[2])*(a[2]-b[2]))

    private fun mean3(px: IntArray, w: Int, x: Int, y: Int): DoubleArray {
        var r = 0.0; var g = 0.0; var b = 0.0
        for (dy in -1..1) for (dx in -1..1) {
            val p = px[(y + dy) * w + x + dx]
            r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
        }
        // The channel means are truncated and alpha is left zero before conversion.
        return Lab.fromRgb((r / 9).toInt() shl 16 or (((g / 9).toInt() shl 8)) or (b / 9).toInt())
    }

    private fun medLab(v: List<DoubleArray>): DoubleArray =
        DoubleArray(3) { i -> v.map { it[i] }.sorted()[v.size / 2] }
}
