package com.dalrono.coinvalue.data

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Colour model for the three coin metal families: GREY, COPPER and GOLDEN.
 * Each metal has a density over the (a, b) colour plane. A weighted mix of
 * these densities gives the likelihood of a measured patch colour.
 */
object ColorModel {

    private data class Polar(
        val chroma: Double,
        val chromaSd: Double,
        val hueDeg: Double,
        val hueSd: Double,
    )

    // GREY: a near-neutral Gaussian around (a, b) = (GREY_A, GREY_B).
    const val GREY_A = 0.0
    const val GREY_B = 5.0
    private const val GREY_SD = 6.0

    // COPPER: a main cluster plus a browner, less saturated one.
    private val COPPER = Polar(chroma = 33.0, chromaSd = 14.0, hueDeg = 62.0, hueSd = 11.0)
    private val COPPER_BROWN = Polar(chroma = 18.0, chromaSd = 8.0, hueDeg = 64.0, hueSd = 13.0)
    private const val BROWN_W = 0.3

    // GOLDEN: a single yellow cluster.
    private val GOLDEN = Polar(chroma = 35.0, chromaSd = 12.0, hueDeg = 86.0, hueSd = 7.0)

    private const val FLOOR = 0.1
    /**
     * A uniform density over a disc of radius 60 in the (a, b) plane, since its area is π·60² =
     * 3600π.
     */
    private val UNIFORM = 1.0 / (3600 * PI)

    private fun gauss(x: Double, m: Double, s: Double) =
        exp(-0.5 * ((x - m) / s).pow(2)) / (sqrt(2.0 * PI) * s)

    // Gaussian in chroma and in wrapped hue (degrees), divided by chroma to turn
    // the polar density into one over the (a, b) plane.
    private fun polar(p: Polar, f: ColorFeature): Double {
        // Chroma is clamped at 3 so that near-neutral patches do not divide by almost zero.
        val c = max(f.chroma, 3.0)
        // This wraps the hue difference into [-180, 180], so hue 350 against 10 gives -20.
        var dh = f.hueDeg - p.hueDeg
        while (dh > 180.0) dh -= 360
        while (dh < -180.0) dh += 360
        // The factor 180/π turns the per-degree hue density into a per-radian one. Dividing by
        // chroma applies the polar-to-plane Jacobian.
        return gauss(f.chroma, p.chroma, p.chromaSd) * gauss(dh, 0.0, p.hueSd) * (180.0 / PI) / c
    }

    /** Blend floor keeps density positive so a single odd photo cannot drive the likelihood to zero. */
    fun density(m: Metal, f: ColorFeature): Double {
        val core = when (m) {
            Metal.GREY -> gauss(f.a, GREY_A, GREY_SD) * gauss(f.b, GREY_B, GREY_SD)
            Metal.COPPER -> (1.0 - BROWN_W) * polar(COPPER, f) + BROWN_W * polar(COPPER_BROWN, f)
            Metal.GOLDEN -> polar(GOLDEN, f)
        }
        // The floor keeps every density at least 0.1·UNIFORM ≈ 8.8e-6, so the total in family is
        // never zero.
        return (1.0 - FLOOR) * core + FLOOR * UNIFORM
    }

    // Safety rails for relativeBalance.
    const val REL_MIN_GAP = 12.0
    const val REL_MAX_GREY_CHROMA = 20.0
    const val REL_MAX_SHIFT = 15.0

    /**
     * Per-photo relative balancing: split the photo's usable patches
     * (quality >= 0.3) into a grey cluster and a coloured cluster with 2-means.
     * When the clusters are at least REL_MIN_GAP apart, the grey cluster's
     * chroma is at most REL_MAX_GREY_CHROMA and the coloured cluster's chroma is
     * at least twice the grey one, every colour is shifted by the grey cluster's
     * offset from (GREY_A, GREY_B), capped at REL_MAX_SHIFT. Otherwise the
     * colours are returned unchanged.
     */
    fun relativeBalance(colors: List<ColorFeature?>): List<ColorFeature?> {
        val idx = colors.indices.filter { colors[it] != null && colors[it]!!.quality >= 0.3 }
        if (idx.size < 2) return colors
        val pts = idx.map { colors[it]!! }
        // The lowest-chroma patch seeds the grey cluster and the highest seeds the coloured one.
        // On ties (<=) a patch goes to grey, so identical points all land in cluster 0.
        val g = pts.minBy { it.chroma }
        val c = pts.maxBy { it.chroma }
        var grey = doubleArrayOf(g.a, g.b)
        var colored = doubleArrayOf(c.a, c.b)
        var assignment = IntArray(pts.size)
        repeat(10) {
            assignment = IntArray(pts.size) { i ->
                if (hypot(pts[i].a - grey[0], pts[i].b - grey[1]) <=
                    hypot(pts[i].a - colored[0], pts[i].b - colored[1])
                ) 0 else 1
            }
            for (cluster in 0..1) {
                val members = pts.indices.filter { assignment[it] == cluster }
                // An empty cluster keeps its previous centroid.
                if (members.isEmpty()) continue
                val ma = members.map { pts[it].a }.average()
                val mb = members.map { pts[it].b }.average()
                if (cluster == 0) grey = doubleArrayOf(ma, mb) else colored = doubleArrayOf(ma, mb)
            }
        }
        val greyIdx = pts.indices.filter { assignment[it] == 0 }
        val colIdx = pts.indices.filter { assignment[it] == 1 }
        if (greyIdx.isEmpty() || colIdx.isEmpty()) return colors // all one cluster - no evidence
        if (hypot(colored[0] - grey[0], colored[1] - grey[1]) < REL_MIN_GAP) return colors
        if (hypot(grey[0], grey[1]) > REL_MAX_GREY_CHROMA) return colors
        // Chroma is measured from (0, 0), not from (GREY_A, GREY_B).
        if (hypot(colored[0], colored[1]) < 2.0 * hypot(grey[0], grey[1])) return colors
        val shiftA = grey[0] - GREY_A
        val shiftB = grey[1] - GREY_B
        val norm = hypot(shiftA, shiftB)
        // For example, a shift of (12, 16) has norm 20, so it is scaled by 0.75 to (9, 12).
        val scale = if (norm > REL_MAX_SHIFT) REL_MAX_SHIFT / norm else 1.0
        val dA = shiftA * scale
        val dB = shiftB * scale
        // Every non-null colour is shifted, including patches below 0.3 quality that took no part
        // in clustering. Nulls stay null.
        return colors.map {
            it?.copy(
                a = it.a - dA,
                b = it.b - dB,
                note = (if (it.note.isBlank()) "" else it.note + "; ") +
                    "compared with the grey coins in the photo",
                relative = true,
            )
        }
    }

    /** The mixed density of the metals at the patch, raised to the patch quality. */
    fun likelihood(mix: Map<Metal, Double>, f: ColorFeature): Double =
        mix.entries.sumOf { (m, w) -> w * density(m, f) }.pow(f.quality)

    /** The metal whose density at this patch is highest, and the share of density. */
    fun family(f: ColorFeature): Pair<Metal, Double> {
        val dens = Metal.entries.associateWith { density(it, f) }
        val total = dens.values.sum()
        val (best, value) = dens.maxBy { it.value }
        return best to value / total
    }
}
