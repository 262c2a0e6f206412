package com.dalrono.coinvalue.scan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import com.dalrono.coinvalue.data.Box
import com.dalrono.coinvalue.data.Circle
import com.dalrono.coinvalue.data.Geometry
import com.dalrono.coinvalue.data.TextObs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads text from one group photo (or any captured bitmap).
 *
 *  1. A full-frame pass per rotation, scaled down to [FULL_MAX], reads big print.
 *  2. Overlapping tiles over the whole frame (or over the given region) read the
 *     fine print, again at every rotation.
 */
class GroupReader(private val reader: TextReader) {

    suspend fun read(image: Bitmap, region: IntArray? = null, onProgress: (Int, Int) -> Unit): List<TextObs> {
        val out = mutableListOf<TextObs>()
        val rx = region?.get(0) ?: 0; val ry = region?.get(1) ?: 0
        val rw = region?.get(2) ?: image.width; val rh = region?.get(3) ?: image.height
        // A region is cut into tiles of about REGION_TILE px, at most 4×4.
        val g = if (region != null) ceil(max(rw, rh) / REGION_TILE.toDouble()).toInt().coerceIn(1, 4)
                else gridFor(image.width, image.height)
        // One full-frame pass plus g×g tiles, each at every rotation. A 4000×3000 frame gives g=3,
        // so 4 × (1 + 9) = 40 steps, the same as passesFor.
        val total = ROTATIONS.size * (1 + if (g <= 1 && region == null) 0 else g * g)
        var done = 0
        val base = withContext(Dispatchers.Default) {
            TextReader.scaleDown(image, FULL_MAX)
        }
        // Converts original pixels to base pixels. A 4096-px-wide frame gives 0.5, and a frame
        // already within FULL_MAX gives 1.
        val fullScale = minOf(1f, FULL_MAX / max(image.width, image.height).toFloat())
        done += pass(out, onProgress, done, total, base, fullScale, 0f, 0f)
        // When no downscale was needed, base is the caller's bitmap and must not be recycled.
        if (base !== image) base.recycle()
        if (g <= 1 && region == null) return out

        for (t in Geometry.tiles(rw, rh, g)) {
            // Tiles are laid out relative to the region, so they are shifted by its origin into
            // image coordinates.
            val tile = intArrayOf(t[0] + rx, t[1] + ry, t[2], t[3])
            val bmp = withContext(Dispatchers.Default) {
                val crop = Bitmap.createBitmap(image, tile[0], tile[1], tile[2], tile[3])
                // region tiles are zoomed toward TILE_MAX, but never past MAX_UP
                val up = if (region != null) (TILE_MAX.toFloat() / max(tile[2], tile[3])).coerceIn(1f, MAX_UP) else 1f
                // Zoom-ups of 5% or less are skipped. The crop is then only capped at TILE_MAX.
                val s = if (up > 1.05f)
                    Bitmap.createScaledBitmap(crop, (t[2] * up).toInt(), (t[3] * up).toInt(), true)
                else TextReader.scaleDown(crop, TILE_MAX)
                if (s !== crop) crop.recycle()
                s
            }
            // The bitmap-to-tile width ratio covers both the zoomed-up and the scaled-down case.
            done += pass(out, onProgress, done, total, bmp, bmp.width.toFloat() / tile[2],
                         tile[0].toFloat(), tile[1].toFloat())
            bmp.recycle()
        }
        return out
    }

    /** OCR each coin's masked, zoomed crop at every 45° rotation. */
    suspend fun readCrops(
        image: Bitmap, circles: List<Circle>, onProgress: (Int, Int) -> Unit,
    ): List<TextObs> {
        val out = mutableListOf<TextObs>()
        val angles = listOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f)
        val total = circles.size * angles.size
        var done = 0
        for (c in circles) {
            // a square keeps the whole ring in view at any angle
            val half = (c.r * 1.12f).toInt()
            // A coin near the border gets a clipped crop. Start and size are clamped so
            // createBitmap stays inside the image.
            val l = (c.cx - half).toInt().coerceIn(0, image.width - 1)
            val t = (c.cy - half).toInt().coerceIn(0, image.height - 1)
            val w = (half * 2).coerceAtMost(image.width - l)
            val h = (half * 2).coerceAtMost(image.height - t)
            // Too small to read, but progress still advances by every angle so done reaches total.
            if (w < 16 || h < 16) { done += angles.size; continue }
            val (bmp, sc) = withContext(Dispatchers.Default) {
                // A mutable copy is needed because Canvas cannot draw on an immutable bitmap.
                val crop = Bitmap.createBitmap(image, l, t, w, h).copy(Bitmap.Config.ARGB_8888, true)
                // Black out everything outside the coin's ring so neighbouring
                // coins' text is not read with it.
                Canvas(crop).drawPath(
                    Path().apply {
                        // The inverse fill paints everything outside the circle. The 3% margin
                        // keeps the rim's edge lettering.
                        fillType = Path.FillType.INVERSE_WINDING
                        addCircle(c.cx - l, c.cy - t, c.r * 1.03f, Path.Direction.CW)
                    },
                    Paint().apply { color = Color.BLACK })
                // zoom a small coin up a lot, a large one only a little
                val s = (CROP_TARGET / max(w, h)).coerceIn(0.5f, CROP_MAX_UP)
                // The factor s lies between 0.5 and 4. A 350-px crop is zoomed 4×, and a 2800-px
                // crop is halved to 1400.
                val z = Bitmap.createScaledBitmap(crop, (w * s).toInt(), (h * s).toInt(), true)
                if (z !== crop) crop.recycle()
                z to s
            }
            for (a in angles) {
                val r = withContext(Dispatchers.Default) {
                    TextReader.rotateAny(bmp, a)
                }
                val res = reader.recognize(r)
                // Mapping back uses the unrotated crop size together with the rotation angle.
                val rw = bmp.width.toFloat(); val rh = bmp.height.toFloat()
                for (b in res.textBlocks) for (ln in b.lines) {
                    val box = ln.boundingBox ?: continue
                    // a line that maps outside this coin is re-centred on it
                    var box2 = mapCropBox(a, rw, rh, sc, l, t, box, ln.cornerPoints)
                    // The line's size is kept and only its centre is moved onto the coin.
                    if (!c.contains(box2.cx, box2.cy))
                        box2 = Box(c.cx - box2.width / 2f, c.cy - box2.height / 2f,
                                   c.cx + box2.width / 2f, c.cy + box2.height / 2f)
                    // A confidence of 0 is stored as null, meaning unknown.
                    out += TextObs(ln.text, box2, ln.confidence.takeIf { it > 0f },
                        ln.elements.mapNotNull { e -> e.boundingBox
                            ?.let { e.text to mapCropBox(a, rw, rh, sc, l, t, it, e.cornerPoints) } })
                }
                // The rotation may return bmp itself, which is still needed for the other angles.
                if (r !== bmp) r.recycle()
                onProgress(++done, total)
            }
            bmp.recycle()
        }
        return out
    }

    private fun mapCropBox(a: Float, rw: Float, rh: Float, sc: Float, l: Int, t: Int,
                           r: Rect, pts: Array<Point>? = null): Box =
        Geometry.toImageAny(Box(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat()),
                            a, rw, rh, sc, l.toFloat(), t.toFloat()).copy(textHeight = lineHeight(pts)?.div(sc))

    /** Every rotation of one bitmap. Returns the number of rotations read (for progress only). */
    private suspend fun pass(out: MutableList<TextObs>, onProgress: (Int, Int) -> Unit,
                             done: Int, total: Int, base: Bitmap, scale: Float, offX: Float, offY: Float): Int {
        var n = 0
        for (deg in ROTATIONS) {
            val r = withContext(Dispatchers.Default) { TextReader.rotate(base, deg) }
            val res = reader.recognize(r)
            val rw = base.width.toFloat(); val rh = base.height.toFloat()
            for (block in res.textBlocks) for (line in block.lines) {
                // Lines and words without a bounding box are dropped.
                mapBox(deg, rw, rh, scale, offX, offY, line.boundingBox, line.cornerPoints)?.let { box ->
                    val words = line.elements.mapNotNull { e ->
                        mapBox(deg, rw, rh, scale, offX, offY, e.boundingBox, e.cornerPoints)
                            ?.let { e.text to it }
                    }
                    out += TextObs(line.text, box, line.confidence.takeIf { it > 0f }, words)
                }
            }
            if (r !== base) r.recycle()
            // Progress counts across calls by offsetting from the caller's done.
            onProgress(done + ++n, total)
        }
        return n
    }

    /** Map an ML Kit rect from a rotated scaled bitmap back to original image pixels. */
    private fun mapBox(deg: Int, rw: Float, rh: Float, scale: Float, offX: Float, offY: Float,
                       r: Rect?, pts: Array<Point>?): Box? =
        r?.let { Geometry.toImage(Box(it.left.toFloat(), it.top.toFloat(), it.right.toFloat(), it.bottom.toFloat()),
                                  deg, rw, rh, scale, offX, offY).copy(textHeight = lineHeight(pts)?.div(scale)) }

    /** Mean of the two side edges (letter height) from the line's corner points,
     *  in the scaled bitmap's pixels; converted to original px by callers. */
    private fun lineHeight(p: Array<Point>?): Float? {
        if (p == null || p.size < 4) return null
        // The two side edges each run from a top corner to its bottom corner.
        val h = (dist(p[0], p[3]) + dist(p[1], p[2])) / 2
        // Heights of 1 px or less come from degenerate boxes and are treated as unknown.
        return if (h > 1f) h else null
    }
    private fun dist(a: Point, b: Point) =
        hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()

    companion object {
        val ROTATIONS = listOf(0, 90, 180, 270)
        const val FULL_MAX = 2048
        const val TILE_MAX = 1600
        const val CROP_TARGET = 1400f   // longest side of a zoomed coin crop
        const val CROP_MAX_UP = 4f
        const val MAX_UP = 2f           // largest zoom for region tiles

        // Tile grid size for a whole frame of this size.
        fun gridFor(w: Int, h: Int): Int {
            val m = maxOf(w, h)
            // A 4000×3000 frame gives 3, a 2000×1500 frame gives 2, and anything under 1800 px
            // gives 1.
            return if (m >= 3000) 3 else if (m >= 1800) 2 else 1
        }

        const val REGION_TILE = 900

        // For a whole frame this matches read's total.
        fun passesFor(w: Int, h: Int): Int =
            ROTATIONS.size * (1 + gridFor(w, h).let { if (it > 1) it * it else 0 })
    }
}
