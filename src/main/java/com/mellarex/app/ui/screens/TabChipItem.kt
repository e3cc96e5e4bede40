/*
 * Builds a lazy-list item that shows the chip for items[index], marks it selected when its id
 * equals tab, and selects it on click.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mellarex.app.ui.Chip

internal fun TabChipItem(items: List<Pair<String, String>>, tab: MutableState<String?>): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val (id, label) = items[index]
    Chip(
        label,
        tab.value == id,
        onClick = { tab.value = id },
    )
}
