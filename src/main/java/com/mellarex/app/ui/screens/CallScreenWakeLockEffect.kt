package com.mellarex.app.ui.screens

import android.os.PowerManager
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Releases the call wake lock and screen-on flag when the composition finishes. */
private class CallScreenWakeLockEffect(
    private val wakeLock: PowerManager.WakeLock?,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        wakeLock?.let {
            // Checks isHeld first, since releasing a wake lock that is not held throws.
            if (it.isHeld) it.release()
        }
        view.keepScreenOn = false
    }
}
