/*
 * When the owning effect is disposed, unbinds every use case from the camera provider and clears
 * the shared camera state.
 */
package com.dalrono.coinvalue.ui

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.google.common.util.concurrent.ListenableFuture

class GroupCameraDisposable(
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val camera: MutableState<Camera?>,
) : DisposableEffectResult {
    override fun dispose() {
        // get() blocks until the provider is ready; any failure is swallowed so the state below
        // still clears.
        runCatching { future.get().unbindAll() }
        camera.value = null
    }
}
