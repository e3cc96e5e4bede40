/*
 * Index-based row content for blueprint sections. Each row shows the element's name as a section
 * label above a card.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mellarex.app.ui.Card
import com.mellarex.app.ui.SectionLabel

import kotlinx.serialization.json.JsonElement

class BlueprintSectionItem(private val items: List<JsonElement>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val sec = items[index]
        SectionLabel(blueprintStr(sec, "name"))
        // The card content is built from the whole section element, not just its name.
        Card(content = FieldsContent(sec))
    }
}
