package com.dalrono.coinvalue.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.camera.core.ImageProxy
import com.dalrono.coinvalue.data.Circle
import com.dalrono.coinvalue.data.OcrLine
import com.dalrono.coinvalue.data.ScanSide
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayInputStream
import java.io.Closeable
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.withContext

/** Awaits a Play-services Task inside a coroutine. */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled Task cancels the coroutine, so callers get a CancellationException, not a value.
    addOnCanceledListener { cont.cancel() }
}

/**
 * Text recognition for coin photos, through ML Kit's Latin recognizer, plus the bitmap helpers
 * that the scan pipelines share.
 */
class TextReader : Closeable {
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /** Text of [bitmap] as it stands; boxes come back in its pixels. */
    suspend fun recognize(bitmap: Bitmap): Text = recognizer.process(InputImage.fromBitmap(bitmap, 0)).await()

    /** Lines of a whole close-up photo, read at each quarter turn since legends curve round the rim. */
    suspend fun read(bitmap: Bitmap, side: ScanSide): List<OcrLine> {
        val out = mutableListOf<OcrLine>()
        for (deg in intArrayOf(0, 90, 180, 270)) {
            val r = withContext(Dispatchers.Default) { rotate(bitmap, deg) }
            for (b in recognize(r).textBlocks) for (ln in b.lines) {
                out += OcrLine(ln.text, ln.confidence.takeIf { it > 0f }, side)
            }
            if (r !== bitmap) r.recycle()
        }
        return out
    }

    /** Lines of the one coin [coin] (in [bitmap]'s pixels): its masked crop at every 45°. */
    suspend fun readCoin(bitmap: Bitmap, coin: Circle, side: ScanSide): List<OcrLine> =
        GroupReader(this).readCrops(bitmap, listOf(coin)) { _, _ -> }
            .map { OcrLine(it.text, it.confidence, side) }

    override fun close() = recognizer.close()

    companion object {
        const val DEFAULT_MAX = 2048

        /** Share of the shorter side that the close-up guide circle spans. */
        const val GUIDE = 0.8f

        /** Brings the longest side down to [maxSide]; [src] itself when it is small enough. */
        fun scaleDown(src: Bitmap, maxSide: Int = DEFAULT_MAX): Bitmap {
            val s = minOf(1f, maxSide / max(src.width, src.height).toFloat())
            if (s >= 1f) return src
            return Bitmap.createScaledBitmap(src, max(1, (src.width * s).toInt()), max(1, (src.height * s).toInt()), true)
        }

        /** Clockwise by a multiple of 90°; [src] itself for 0°. */
        fun rotate(src: Bitmap, degrees: Int): Bitmap = rotateAny(src, degrees.toFloat())

        /** Clockwise by any angle, onto the bounding box of the turned image; [src] itself for 0°. */
        fun rotateAny(src: Bitmap, degrees: Float): Bitmap {
            if (((degrees % 360f) + 360f) % 360f == 0f) return src
            val m = Matrix().apply { postRotate(degrees) }
            return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }

        /** The centred square that the close-up guide circle spans. */
        fun cropCenter(src: Bitmap): Bitmap {
            val side = (min(src.width, src.height) * GUIDE).toInt()
            return Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        }

        /** A gallery image, upright by its EXIF orientation and at most [maxSide]; null on failure. */
        fun decode(context: Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
            val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            val bmp = decodeBytes(bytes, maxSide)
            val turn = when (ExifInterface(ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
            scaleDown(rotate(bmp, turn), maxSide)
        }.getOrNull()

        /** A camera capture's JPEG, unrotated, sampled down by a power of two while it stays above [maxSide]. */
        fun decodeCapture(image: ImageProxy, maxSide: Int): Bitmap {
            val buf = image.planes[0].buffer
            val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
            return decodeBytes(bytes, maxSide)
        }

        private fun decodeBytes(bytes: ByteArray, maxSide: Int): Bitmap {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: error("not an image")
        }
    }
}
