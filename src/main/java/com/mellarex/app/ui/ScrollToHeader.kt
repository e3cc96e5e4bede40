package com.mellarex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Tab tap: animates the grid to the title item of group i (see headerAt). */
internal suspend fun scrollToHeader(grid: LazyGridState, headerAt: List<Int>, i: Int) =
    grid.animateScrollToItem(headerAt[i])
