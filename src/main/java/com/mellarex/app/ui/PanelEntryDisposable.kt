package com.mellarex.app.ui

import androidx.compose.runtime.DisposableEffectResult

// On dispose, hide the entry.
class PanelEntryDisposable(private val entry: Panels.Entry) : DisposableEffectResult {
  override fun dispose() {
    // Changing only the target state lets the exit transition animate from where it is.
    entry.visible.targetState = false
  }
}
