/*
 * On dispose, stops the worker from accepting new tasks; work already queued may still finish.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class GroupCameraWorkerDisposable(
    private val worker: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        worker.shutdown()
    }
}
