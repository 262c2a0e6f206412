// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition), whose engine is an
// Android native library that can't load on this JVM. It hands the image's pixels to Debian's
// tesseract program (packages tesseract-ocr, tesseract-ocr-eng) and builds a Text from the words,
// boxes and confidences of its TSV output. Tasks are the real play-services-tasks ones.
// See README, "Stand-ins".
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val options: TextRecognizerOptions) : Closeable {
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> {
        val png = File.createTempFile("ocr", ".png")
        // The pixels are copied on the caller's thread, before the caller may recycle the bitmap.
        png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Tasks.call(worker) {
            try {
                parse(run(png))
            } finally {
                png.delete()
            }
        }
    }

    private fun run(png: File): String {
        // Local (Sauvola) thresholding: a global one puts a coin's face and its lettering on one side.
        val p = ProcessBuilder("tesseract", png.path, "stdout", "-l", options.language, "--psm", "11",
                               "-c", "thresholding_method=2", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "tesseract failed" }
        return out
    }

    private class Word(val block: Int, val line: String, val text: String, val box: Rect, val conf: Float)

    /** TSV columns: level page block par line word left top width height conf text. */
    private fun parse(tsv: String): Text {
        val words = tsv.lineSequence().drop(1).mapNotNull { row ->
            val c = row.split('\t')
            if (c.size < 12 || c[0] != "5" || c[11].isBlank()) return@mapNotNull null
            val l = c[6].toInt(); val t = c[7].toInt()
            Word(c[2].toInt(), "${c[2]}.${c[3]}.${c[4]}", c[11].trim(),
                Rect(l, t, l + c[8].toInt(), t + c[9].toInt()), (c[10].toFloat() / 100f).coerceIn(0f, 1f))
        }.toList()
        val blocks = words.groupBy { it.block }.values.map { bw ->
            val lines = bw.groupBy { it.line }.values.map { lw ->
                val box = union(lw.map { it.box })
                Text.Line(lw.joinToString(" ") { it.text }, box, corners(box), lw.map { it.conf }.average().toFloat(),
                    lw.map { Text.Element(it.text, it.box, corners(it.box), it.conf) })
            }
            Text.TextBlock(lines.joinToString("\n") { it.text }, union(lines.mapNotNull { it.boundingBox }), lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    private fun union(rs: List<Rect>) = Rect(rs[0]).apply { rs.forEach { union(it) } }

    /** Top-left, top-right, bottom-right, bottom-left. */
    private fun corners(r: Rect) =
        arrayOf(Point(r.left, r.top), Point(r.right, r.top), Point(r.right, r.bottom), Point(r.left, r.bottom))

    override fun close() {
        worker.shutdown()
    }
}
