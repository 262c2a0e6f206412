/*
 * Turns a CameraX in-memory capture into an upright bitmap on the callback thread, closes the
 * image, then reports the bitmap or an error message on the main executor, resetting the shooting
 * flag on both paths.
 */
package com.dalrono.coinvalue.ui

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import com.dalrono.coinvalue.scan.TextReader
import java.util.concurrent.Executor

class GroupCameraCaptureCallback internal constructor(
    private val main: Executor,
    private val onBitmap: (Bitmap) -> Unit,
    private val shooting: MutableState<Boolean>,
    private val onError: (String) -> Unit,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        // Decode the capture, downscale it and rotate it by the rotation
        // degrees the camera reports in imageInfo.
        val result = runCatching {
            val raw = TextReader.decodeCapture(image, 4000)
            val scaled = TextReader.scaleDown(raw, 4000)
            // Recycle only when scaleDown returned a new bitmap; recycling the same instance would
            // break the rotate call that follows.
            if (scaled !== raw) raw.recycle()
            TextReader.rotate(scaled, image.imageInfo.rotationDegrees)
        }
        // Closed after runCatching, so the proxy is released even when decoding throws.
        image.close()
        main.execute {
            shooting.value = false
            result.onSuccess(onBitmap)
            result.onFailure { onError.invoke("Couldn't process the photo: ${it.message}") }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        main.execute {
            shooting.value = false
            onError.invoke("Capture failed: ${exception.message}")
        }
    }
}
