package com.mellarex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyGridItemScope.EmojiGridItem(i: Int, items: List<Emoji.Item>,
                                             onPick: (String) -> Unit) {
    val emoji = items[i]
    // Rebuilt only when onPick changes, so EmojiCell gets the same callback across recompositions.
    val pick = remember(onPick) { EmojiPick(onPick) }
    EmojiCell(emoji, pick)
}
