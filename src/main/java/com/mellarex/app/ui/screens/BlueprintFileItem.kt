/*
 * Index-based row content for a lazy list. Each call passes items[index] and 0 to FileNode, and an
 * index outside items throws before anything is drawn.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonElement

class BlueprintFileItem(private val items: List<JsonElement>) :
    @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        FileNode(items[index], 0)
    }
}
