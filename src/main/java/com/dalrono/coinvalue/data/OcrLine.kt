package com.dalrono.coinvalue.data

/** A single recognized line of coin text, optionally annotated with the OCR engine's confidence and
 * the side of the coin it was read from. */
data class OcrLine(val text: String, val confidence: Float? = null, val side: ScanSide? = null)
