/*
 * Coroutine body that animates the active container back to its first item. It scrolls the
 * staggered grid when board is true and the list otherwise.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import kotlinx.coroutines.CoroutineScope

internal class ScrollListOrBoardToTop(
    private val listState: LazyListState,
    private val gridState: LazyStaggeredGridState,
    private val board: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (board) {
            gridState.animateScrollToItem(0)
        } else {
            listState.animateScrollToItem(0)
        }
    }
}
