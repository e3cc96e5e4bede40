package com.mellarex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the lifecycle observer when the effect leaves composition.
class ObserverDisposable(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) :
    DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer stays registered and keeps receiving events after the effect
        // leaves composition.
        owner.lifecycle.removeObserver(observer)
    }
}
