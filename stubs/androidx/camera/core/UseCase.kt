// Stand-in for CameraX's UseCase (androidx.camera, not served here). See README, "Stand-ins".
package androidx.camera.core

abstract class UseCase
