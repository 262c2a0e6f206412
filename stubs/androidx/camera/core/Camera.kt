// Stand-in for CameraX's Camera (androidx.camera, not served here; a camera is a device).
// See README, "Stand-ins".
package androidx.camera.core

class Camera internal constructor(val useCases: List<UseCase>)
