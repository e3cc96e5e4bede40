package com.mellarex.app.ui.screens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the screen-on flag when the group call screen leaves composition.
 */
private class GroupCallKeepScreenOnEffect(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
