package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToTop(
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; this suspends until the scroll animation ends.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Latest is index 0 on an upside down list
        listState.animateScrollToItem(0)
    }
}
