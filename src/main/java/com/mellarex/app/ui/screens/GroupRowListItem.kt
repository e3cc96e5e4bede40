package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mellarex.app.data.AdminGroupRow

// Lazy-list item for one admin group row.
internal class GroupRowListItem(
    private val items: List<AdminGroupRow>, private val openGroup: MutableState<String>,
) {
    /**
     * The toggle handler is remembered per row item, so it is rebuilt only when items[i] changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) =
        GroupRowItem(items[i], remember(items[i]) { toggleGroup(items[i], openGroup) })
}
