/*
 * Wraps a lifecycle observer as a Compose DisposableEffect result, so disposing the effect
 * unregisters that observer from the owner's lifecycle.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // The caller must pass the same observer object it registered with this owner.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
