package com.mellarex.app.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class FocusHeader(private val focusRequester: FocusRequester) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Waits 120 ms before asking for focus, so the header can compose first.
        delay(120)
        // The requester may not be attached yet; a failure is ignored.
        try {
            focusRequester.requestFocus()
        } catch (throwable: Throwable) {
        }
    }
}
