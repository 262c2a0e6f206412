package com.dalrono.coinvalue.data

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Pure math for mapping points between displayed (auto-rotated) image space and original image space. */
object Geometry {

    /** Undo a clockwise right-angle rotation: map a rotated-frame point back to unrotated coordinates. */
    fun unrotate(x: Float, y: Float, degrees: Int, w: Float, h: Float): Pair<Float, Float> = when (((degrees % 360) + 360) % 360) {
        // degrees is normalized first, so -90 acts as 270. w and h are the unrotated image's size,
        // and non-right angles pass through unchanged.
        90 -> y to h - x
        180 -> w - x to h - y
        270 -> w - y to x
        else -> x to y
    }

    /** Undo an arbitrary clockwise rotation of a w×h image whose rotated frame starts at its bounding box's top-left. */
    fun unrotateAny(x: Float, y: Float, degrees: Float, w: Float, h: Float): Pair<Float, Float> {
        val rad = Math.toRadians(degrees.toDouble())
        val c = cos(rad); val s = sin(rad)
        // Shift back by the rotated corners' minimum, then apply the inverse rotation.
        val xs = doubleArrayOf(0.0, w * c, -h * s, w * c - h * s); val ys = doubleArrayOf(0.0, w * s, h * c, w * s + h * c)
        // At 90°, c=0 and s=1, so the x minimum is -h and the y minimum is 0. The result is (y, h
        // - x), matching unrotate.
        val px = x + xs.min(); val py = y + ys.min()
        return ((px * c + py * s).toFloat()) to ((-px * s + py * c).toFloat())
    }

    /**
     * Map an arbitrary-degree rotated-frame box back into original-image pixel coords. The set
     * of unrotated points is a rotated rectangle, so we un-rotate its four corners and take the
     * axis-aligned bounding box (crop-aware via offset/scale).
     */
    fun toImageAny(
        b: Box, degrees: Float, cropW: Float, cropH: Float,
        scale: Float, offsetX: Float, offsetY: Float,
    ): Box {
        // At arbitrary angles the box's extremes can come from any corner, so all four are mapped.
        val pts = listOf(b.left to b.top, b.right to b.top, b.left to b.bottom, b.right to b.bottom)
            .map { (x, y) -> unrotateAny(x, y, degrees, cropW, cropH) }
        // Dividing by scale undoes the crop's resize, and the offset places it in the full image.
        val l = pts.minOf { it.first } / scale + offsetX
        val t = pts.minOf { it.second } / scale + offsetY
        val r = pts.maxOf { it.first } / scale + offsetX
        val bo = pts.maxOf { it.second } / scale + offsetY
        return Box(l, t, r, bo)
    }

    /** Map a rotated-frame box back into original-image pixel coordinates. */
    fun toImage(b: Box, degrees: Int, tileW: Float, tileH: Float, scale: Float, offsetX: Float, offsetY: Float): Box {
        // At right angles opposite corners stay opposite, so two corners bound the box.
        val (x1, y1) = unrotate(b.left, b.top, degrees, tileW, tileH)
        val (x2, y2) = unrotate(b.right, b.bottom, degrees, tileW, tileH)
        return Box(
            min(x1, x2) / scale + offsetX, min(y1, y2) / scale + offsetY,
            max(x1, x2) / scale + offsetX, max(y1, y2) / scale + offsetY,
        )
    }

    /** Overlapping xywh tiles in a grid×grid layout; overlap is the extra fraction of each tile's size. */
    fun tiles(w: Int, h: Int, grid: Int, overlap: Float = 0.25f): List<IntArray> {
        if (grid <= 1) return listOf(intArrayOf(0, 0, w, h))
        // w / grid is integer division. With w=1000, grid=2 and the default overlap, tiles are 625
        // wide and start at 0 and 375.
        val tw = (w / grid * (1 + overlap)).toInt().coerceAtMost(w)
        val th = (h / grid * (1 + overlap)).toInt().coerceAtMost(h)
        val out = mutableListOf<IntArray>()
        for (r in 0 until grid) for (c in 0 until grid) {
            // Spacing puts the last tile flush with the far edge. Truncation may leave it up to a
            // pixel short.
            val x = ((w - tw) * c).toFloat() / (grid - 1); val y = ((h - th) * r).toFloat() / (grid - 1)
            out.add(intArrayOf(x.toInt(), y.toInt(), tw, th))
        }
        return out
    }
}
