package com.dalrono.coinvalue

import android.graphics.Bitmap
import com.dalrono.coinvalue.data.OcrParser
import com.dalrono.coinvalue.data.ScanSide
import com.dalrono.coinvalue.scan.TextReader
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.processScan(
    cropToGuide: Boolean,
    st: ScanState,
    side: ScanSide,
    bitmap: Bitmap,
) {
    try {
        val img = withContext(Dispatchers.Default) {
            TextReader.scaleDown(if (cropToGuide) TextReader.cropCenter(bitmap) else bitmap)
        }
        withContext(Dispatchers.IO) { savePhoto(st, img) }
        // Color is only computed when the photo was cropped to the guide and isn't known yet.
        if (cropToGuide && st.color == null) {
            st.color = withContext(Dispatchers.Default) { scanColorOrNull(img) }
        }
        // Find the coin outline once, then reuse it for later sides.
        if (st.close?.main == null) {
            st.close = withContext(Dispatchers.Default) { closeFindOrNull(img) }
        }
        var lines = reader.read(img, side)
        // When all text read so far gives no hints, read the detected coin directly and append its lines.
        val main = st.close?.main
        if (main != null) {
            // Includes every side read so far plus this one, so a hint from another side skips the
            // extra coin read.
            val known = ScanSide.entries.flatMap { st.lines[it] ?: emptyList() } + lines
            if (OcrParser.parse(known, seed.ocrHints, currentYear, honorees).hints.isEmpty()) {
                // The outline is in working-width coordinates. For example, an image 1200 wide
                // with workW 600 gives res 2.0. Without workW, res is 1.
                val res = (st.close?.workW ?: img.width).let { img.width.toFloat() / it }
                // A failed coin read adds nothing and keeps the lines already read; a cancelled one
                // stops the scan.
                lines = lines + runCatching {
                    val inImg = main.scaled(res)
                    reader.readCoin(img, inImg, side)
                }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            }
        }
        st.lines[side] = lines
        rescan(st)
        st.reviewing = true
        if (lines.isEmpty()) st.error = "No text found. Try more light, fill the circle, and hold steady."
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        st.error = "Couldn't read that photo (${t.message ?: t.javaClass.simpleName}). " +
            "Try again or enter it by hand."
        st.reviewing = true
    } finally {
        // Runs on success and failure alike, so busy never stays stuck after a scan.
        st.busy = false
    }
}
