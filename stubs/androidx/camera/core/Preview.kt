// Stand-in for CameraX's Preview (androidx.camera, not served here): there is no live picture,
// so it only records where the preview would go. See README, "Stand-ins".
package androidx.camera.core

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}
