package com.mellarex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposes the note camera when its owning disposable effect is disposed.
 */
internal class NoteCamEffect(private val cam: NoteCam) : DisposableEffectResult {
    override fun dispose() { cam.dispose() }
}
