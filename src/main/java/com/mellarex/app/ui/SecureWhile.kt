package com.mellarex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Keeps the window secure for this composable's lifetime while [on] is true.
 */
@Composable
fun SecureWhile(on: Boolean = true) {
    val ctx = LocalContext.current
    // Keyed on on, so a change releases the old request before taking a new one.
    DisposableEffect(on) {
        if (on) Secure.add(ctx, 1)
        onDispose { if (on) Secure.add(ctx, -1) }
    }
}
