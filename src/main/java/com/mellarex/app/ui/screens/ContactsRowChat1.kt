/*
 * Draws the user at the given index as a PersonRow, and clicking the row opens that user's chat.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.mellarex.app.data.User

internal class ContactsRowChat1(private val items: List<User>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val u = items[index]
        // Keyed on u, so recomposition reuses the same action object until a different user sits
        // at this index.
        val action = remember(u) { ContactsChatAction1(u) }
        PersonRow(u) { action() }
    }
}
