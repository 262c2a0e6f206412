// Stand-in for CameraX's ImageCaptureException (androidx.camera, not served here).
// See README, "Stand-ins".
package androidx.camera.core

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
