/*
 * Jumps the active container to its first item without animation, then turns searching on. It uses
 * the grid when board is true and the list otherwise.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToTopAndSearch(
    private val listState: LazyListState,
    private val gridState: LazyStaggeredGridState,
    private val board: Boolean,
    private val searching: MutableState<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (board) {
            gridState.scrollToItem(0)
        } else {
            listState.scrollToItem(0)
        }
        // The flag is set only after scrollToItem returns. If the scroll throws or is cancelled,
        // searching keeps its old value.
        searching.value = true
    }
}
