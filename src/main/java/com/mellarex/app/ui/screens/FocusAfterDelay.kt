package com.mellarex.app.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Give the screen a beat to settle, then focus; a failed request is ignored.
internal class FocusAfterDelay(
    private val requester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 150 ms lets the requester attach first, since requesting before that can throw.
        delay(150)
        // Any failure is swallowed, so focus may simply not move.
        runCatching { requester.requestFocus() }
    }
}
