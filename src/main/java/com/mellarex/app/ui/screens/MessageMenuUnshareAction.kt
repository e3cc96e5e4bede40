package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import kotlinx.coroutines.CoroutineScope

/** Asks the server to unshare [m]; any failure is ignored. */
internal class MessageMenuUnshareAction(private val m: Message) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Failures are caught, so the caller gets no error.
        try {
            Api.unshare(m.id)
        } catch (_: Throwable) {
        }
    }
}
