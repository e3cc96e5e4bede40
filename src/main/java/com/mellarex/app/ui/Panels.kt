package com.mellarex.app.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset

/** the stack of open panels. */
object Panels {
    /**
     * One open panel. A centred panel has no anchor.
     */
    class Entry(val center: Boolean, val fit: Boolean) {
        val content = mutableStateOf<@Composable () -> Unit>({ })
        val title = mutableStateOf<String?>(null)
        /** called when the panel is dismissed. */
        val dismiss = mutableStateOf<() -> Unit>({ })
        // start HIDDEN with the target already visible, so the enter animation sees false→true and plays.
        val visible = MutableTransitionState(false).apply { targetState = true }
        /**
         * Read once when the entry is built, so a later tap does not move an open panel.
         */
        val anchor: Offset? = if (center) null else Taps.recent()
    }
    val stack = mutableStateListOf<Entry>()
}
