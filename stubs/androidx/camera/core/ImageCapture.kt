// Stand-in for CameraX's ImageCapture (androidx.camera, not served here; a camera is a device).
// A capture hands back the frame in the image file that the system property coinvalue.camera.frame
// names, and reports an error through onError when none is set. See README, "Stand-ins".
package androidx.camera.core

import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute {
            val path = System.getProperty(FRAME_PROPERTY)
            val bytes = path?.let { runCatching { File(it).readBytes() }.getOrNull() }
            if (bytes == null) callback.onError(ImageCaptureException("no camera frame (set $FRAME_PROPERTY)"))
            else callback.onCaptureSuccess(ImageProxy(bytes, 0))
        }
    }

    class Builder {
        fun build() = ImageCapture()
    }

    companion object {
        const val FRAME_PROPERTY = "coinvalue.camera.frame"
    }
}
