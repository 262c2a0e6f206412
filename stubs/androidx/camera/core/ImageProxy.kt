// Stand-in for CameraX's ImageProxy (androidx.camera, not served here): one plane holding the
// encoded frame, as an in-memory JPEG capture has. See README, "Stand-ins".
package androidx.camera.core

import java.nio.ByteBuffer

class ImageProxy(bytes: ByteArray, rotationDegrees: Int) : AutoCloseable {
    class PlaneProxy(val buffer: ByteBuffer)
    class ImageInfo(val rotationDegrees: Int)

    val planes = arrayOf(PlaneProxy(ByteBuffer.wrap(bytes)))
    val imageInfo = ImageInfo(rotationDegrees)

    override fun close() {}
}
