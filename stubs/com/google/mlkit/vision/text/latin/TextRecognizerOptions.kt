// Stand-in for ML Kit's Latin-script recognizer options (com.google.mlkit:text-recognition).
// See README, "Stand-ins".
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
