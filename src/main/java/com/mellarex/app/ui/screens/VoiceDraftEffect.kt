package com.mellarex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class VoiceDraftEffect(private val voice: VoiceDraft) : DisposableEffectResult {
    /**
     * An unsent draft is discarded when the effect is disposed.
     */
    override fun dispose() { voice.discard() }
}
