package com.dalrono.coinvalue.scan

import android.graphics.Bitmap
import com.dalrono.coinvalue.data.Circle
import com.dalrono.coinvalue.data.CircleDetector
import com.dalrono.coinvalue.data.CoinColor
import com.dalrono.coinvalue.data.ColorFeature

/**
 * Finds every coin in a photo, with a colour feature for each.
 */
object CoinOutlines {

    // longest side, in pixels, of the image detection works on
    const val WORK = 1_000
    data class Found(
        val circles: List<Circle>,
        val colors: List<ColorFeature?>,
        // the pixels the circles were detected on
        val px: IntArray = IntArray(0),
        val w: Int = 0,
        val h: Int = 0,
        // work-res = scale * full-res; px is in work-res pixels, circles in full-res pixels
        val scale: Float = 1f,
    )

    /**
     * `charHeightFull`: a character height in photo pixels, used to bound the radius search.
     * Null leaves the radius range to the image size alone.
     */
    fun find(image: Bitmap, charHeightFull: Float?): Found {
        /**
         * Never upscales: a 4000x3000 photo gives scale 0.25 and a 1000x750 work image, while a
         * photo already within WORK keeps scale 1.
         */
        val scale = minOf(1f, WORK.toFloat() / maxOf(image.width, image.height))
        val small = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                image,
                (image.width * scale).toInt(),
                (image.height * scale).toInt(),
                true,
            )
        } else {
            image
        }
        val w = small.width
        val h = small.height
        val px = IntArray(w * h)
        small.getPixels(px, 0, w, 0, 0, w, h)
        /**
         * Only the scaled copy is recycled, and only after its pixels are copied into px; the
         * caller's bitmap stays usable.
         */
        if (small !== image) small.recycle()
        // the character height is scaled to work-res like the pixels
        val (minR, maxR) = CircleDetector.radiusRange(w, h, charHeightFull?.let { it * scale })
        val work = CircleDetector.detectCoins(px, w, h, CircleDetector.Params(minR, maxR)).coins
        // a coin whose colour can't be extracted gets null
        val colors = work.map {
            // Extraction uses the work-res circles and pixels, so it runs before the circles are
            // scaled back.
            runCatching { CoinColor.extract(px, w, h, it, work) }.getOrNull()
        }
        // circles back to full-res
        return Found(work.map { it.scaled(1f / scale) }, colors, px, w, h, scale)
    }

}
