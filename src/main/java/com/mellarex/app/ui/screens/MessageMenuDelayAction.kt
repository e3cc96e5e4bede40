package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Sets [shown] after a staggered delay of [i] × 30 ms. */
internal class MessageMenuDelayAction(private val i: Int, private val shown: MutableState<Boolean>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The multiplication is done in Long, so i = 3 waits 90 ms.
        delay(i * 30L)
        shown.value = true
    }
}
