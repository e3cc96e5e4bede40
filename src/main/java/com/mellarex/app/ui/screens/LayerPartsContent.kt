/*
 * Builds column content that lists each entry of a layer's parts array as a grid-icon SetRow
 * without a chevron.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.SetRow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Throws if layer is not a JsonObject, null included; a missing or non-array parts entry renders
 * nothing.
 */
internal fun LayerPartsContent(layer: JsonElement?): @Composable ColumnScope.() -> Unit = {
    val parts = (layer as JsonObject)["parts"] as? JsonArray
    if (parts != null) {
        for (p in parts) {
            // Unlike the fields rows, the note is passed even when it is blank.
            SetRow(
                icon = Ic.grid,
                label = blueprintStr(p, "name"),
                value = blueprintStr(p, "note"),
                chevron = false,
            )
        }
    }
}
