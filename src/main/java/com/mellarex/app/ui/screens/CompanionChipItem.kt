/*
 * Renders the string at a list index as a Chip, passing false, whose click hands that same string
 * to Repo.sendCompanion.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Chip

internal class CompanionChipItem(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        Chip(item, false, onClick = { Repo.sendCompanion(item) })
    }
}
