/*
 * Renders one layer entry from a JSON list: a section label from its "name" field, a muted note
 * from its "note" field, then a card whose content LayerPartsContent builds from the same item.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.T
import kotlinx.serialization.json.JsonElement

class BlueprintLayerItem(
    private val items: List<JsonElement>,
    private val palette: Palette
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val item = items[i]
        SectionLabel(blueprintStr(item, "name"))
        val note = blueprintStr(item, "note")
        Text(note, modifier = Modifier.padding(horizontal = 22.dp), color = palette.muted, style = T.small)
        // The 8dp top padding separates the card from the note text above it.
        Card(Modifier.padding(top = 8.dp), content = LayerPartsContent(item))
    }
}
