// Stand-in for ML Kit's Text result (com.google.mlkit:text-recognition): blocks, lines and
// elements with their text, boxes, corner points and confidence. See README, "Stand-ins".
package com.google.mlkit.vision.text

import android.graphics.Point
import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

    class Line(
        val text: String,
        val boundingBox: Rect?,
        val cornerPoints: Array<Point>?,
        /** 0..1. */
        val confidence: Float,
        val elements: List<Element>,
    )

    class Element(val text: String, val boundingBox: Rect?, val cornerPoints: Array<Point>?, val confidence: Float)
}
