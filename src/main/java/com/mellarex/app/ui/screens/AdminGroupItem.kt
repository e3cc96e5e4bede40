/*
 * Renders the row at index as a GroupRowItem whose click passes that row's id to onGroup.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mellarex.app.data.AdminGroupRow

@Composable
fun LazyItemScope.AdminGroupItem(
    index: Int,
    items: List<AdminGroupRow>,
    onGroup: (String) -> Unit,
) {
    val g = items[index]
    GroupRowItem(g, { onGroup(g.id) })
}
