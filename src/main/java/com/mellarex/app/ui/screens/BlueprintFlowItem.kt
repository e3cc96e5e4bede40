/*
 * Renders one entry of a blueprint flow list: a section label from the item's "name" field, then a
 * card filled by StepsContent built from that same item and the palette.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.SectionLabel
import kotlinx.serialization.json.JsonElement

class BlueprintFlowItem(
    private val items: List<JsonElement>,
    private val palette: Palette
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val item = items[i]
        SectionLabel(blueprintStr(item, "name"))
        Card(content = StepsContent(item, palette))
    }
}
