/*
 * Lets a disposable effect remove a lifecycle observer when the effect leaves composition or its
 * keys change.
 */
package com.example.pullit.ui.cooking

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Removal keeps the observer from receiving events after disposal.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
