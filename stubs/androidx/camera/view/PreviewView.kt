// Stand-in for CameraX's PreviewView (androidx.camera, not served here): a dark panel where the
// live picture would be. See README, "Stand-ins".
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x24))
    }
}
