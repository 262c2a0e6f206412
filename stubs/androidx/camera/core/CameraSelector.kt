// Stand-in for CameraX's CameraSelector (androidx.camera, not served here). See README, "Stand-ins".
package androidx.camera.core

class CameraSelector private constructor(val back: Boolean) {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(true)
    }
}
