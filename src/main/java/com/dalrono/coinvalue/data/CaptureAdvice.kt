/*
 * Judges from detected coin circles whether dates will be large enough to read, giving a padded
 * crop, a fill ratio, an estimated digit height and a move-closer message.
 */
package com.dalrono.coinvalue.data

object CaptureAdvice {

    const val MIN_FILL = 0.35

    const val DIGIT_PER_RADIUS = 0.13

    const val MIN_DIGIT_PX = 28.0

    fun cluster(circles: List<Circle>, w: Int, h: Int): IntArray? {
        if (circles.isEmpty()) return null
        // Takes the upper median when the count is even.
        val medR = circles.map { it.r }.sorted()[circles.size / 2]
        // Margin is the larger of 1.2 median radii or 3% of the longer side: median radius 50 in a
        // 1000x800 image gives max(60, 30) = 60.
        val m = maxOf(1.2f * medR, 0.03f * maxOf(w, h))
        val l = maxOf(0f, circles.minOf { it.cx - it.r } - m).toInt()
        val t = maxOf(0f, circles.minOf { it.cy - it.r } - m).toInt()
        val r = minOf(w.toFloat(), circles.maxOf { it.cx + it.r } + m).toInt()
        val b = minOf(h.toFloat(), circles.maxOf { it.cy + it.r } + m).toInt()
        if (r - l < 32 || b - t < 32) return null
        // Returns null when the crop would cover over 85% of the image.
        if ((r - l).toLong() * (b - t) > 0.85 * w * h) return null
        return intArrayOf(l, t, r - l, b - t)
    }

    fun fill(circles: List<Circle>, w: Int, h: Int): Double {
        if (circles.isEmpty() || w <= 0 || h <= 0) return 0.0
        // Measures the circles' bounding box, not their summed areas, so spread-out coins raise
        // the fill.
        val bw = circles.maxOf { it.cx + it.r } - circles.minOf { it.cx - it.r }
        val bh = circles.maxOf { it.cy + it.r } - circles.minOf { it.cy - it.r }
        return (bw.toDouble() * bh / (w.toDouble() * h)).coerceIn(0.0, 1.0)
    }

    fun digitPx(circles: List<Circle>): Double {
        if (circles.isEmpty()) return 0.0
        val medR = circles.map { it.r }.sorted()[circles.size / 2].toDouble()
        // A median radius of 200 px gives 26 px, below MIN_DIGIT_PX.
        return DIGIT_PER_RADIUS * medR
    }

    fun nudge(circles: List<Circle>, w: Int, h: Int, datesRead: Int): String? {
        // Returns null with fewer than two coins, or when both checks pass.
        if (circles.size < 2) return null
        val digit = digitPx(circles)
        val f = fill(circles, w, h)
        if (digit >= MIN_DIGIT_PX && f >= MIN_FILL) return null
        // Returns null when at least as many dates were read as coins found.
        if (datesRead >= circles.size) return null
        val why = buildList {
            if (f < MIN_FILL) add("the coins cover about ${(f * 100).toInt()}% of the photo")
            if (digit < MIN_DIGIT_PX) add("each date is only about ${digit.toInt()} pixels tall")
        }.joinToString(" and ")
        return "Move closer: $why. Fill most of the frame with the coins (keep them flat and the phone level) and rescan; dates read much better when they're bigger."
    }
}
