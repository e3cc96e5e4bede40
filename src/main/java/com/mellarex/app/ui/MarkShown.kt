package com.mellarex.app.ui

import androidx.compose.runtime.MutableState

/** Marks an emoji cell as shown; run from the cell's coroutine. */
internal suspend fun markShown(shown: MutableState<Boolean>) {
    // One-way flag: this only sets it true, never clears it.
    shown.value = true
}
