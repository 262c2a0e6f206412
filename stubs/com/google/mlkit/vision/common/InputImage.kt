// Stand-in for ML Kit's InputImage (com.google.mlkit:text-recognition), whose engine can't load
// on this JVM: it only carries the bitmap to TextRecognizer. See README, "Stand-ins".
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
