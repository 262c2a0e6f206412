/*
 * Binds the back camera's preview and still capture to the current lifecycle owner, and shows the
 * preview under an optional overlay with a shutter button. The camera provider arrives
 * asynchronously; its listener runs on the main executor and stores the bound Camera, which
 * enables the button. Captures run on a single-thread executor remembered for the composable's
 * lifetime. The shooting flag disables the button while set and is passed to the capture callback
 * together with onBitmap and onError.
 */
package com.dalrono.coinvalue.ui

import android.graphics.Bitmap
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

/**
 * Live camera preview with a shutter. A shot is decoded, scaled and turned upright on a worker
 * thread (GroupCameraCaptureCallback), then handed to [onBitmap] on the main thread.
 */
@Composable
internal fun GroupCamera(
    onBitmap: (Bitmap) -> Unit,
    onError: (String) -> Unit,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Set on the shutter press and handed to the capture callback. While true, the button is
    // disabled, so only one capture is started at a time.
    val shooting = remember { mutableStateOf(false) }
    // Stays null until binding succeeds, and also when binding fails, which keeps the shutter
    // disabled.
    val camera = remember { mutableStateOf<Camera?>(null) }
    // remember keeps the same capture use case and PreviewView across recompositions, so a rebind
    // reuses the view already in the layout.
    val capture = remember { ImageCapture.Builder().build() }
    val preview = remember { PreviewView(context) }
    val main = ContextCompat.getMainExecutor(context)
    // Keyed on the lifecycle owner: a new owner ends this effect and binds again with the new
    // owner.
    DisposableEffect(owner) {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // Any failure from the provider future or from binding is turned into an onError
            // message instead of being thrown on the main thread.
            runCatching {
                val p = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                camera.value = future.get().bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, p, capture)
            }.onFailure { onError("Camera unavailable: ${it.message}") }
        }, main)
        // The effect's cleanup is delegated to GroupCameraDisposable, which receives the effect
        // scope, the provider future and the camera state.
        GroupCameraDisposable(this, future, camera)
    }
    // One worker thread means captured images are processed one after another.
    // GroupCameraWorkerDisposable is given this executor when the composable leaves.
    val worker = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(worker) { GroupCameraWorkerDisposable(worker) }
    // The box is 3:4, as wide as its parent, with the preview filling it and the overlay and
    // button drawn on top.
    Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f)) {
        AndroidView({ preview }, Modifier.fillMaxSize())
        overlay()
        Button(
            onClick = {
                shooting.value = true
                capture.takePicture(worker, GroupCameraCaptureCallback(main, onBitmap, shooting, onError))
            },
            enabled = camera.value != null && !shooting.value,
            modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
        ) { Text(if (shooting.value) "Shooting…" else "Shoot") }
    }
}
