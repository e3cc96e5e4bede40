/*
 * Renders one commit-history entry from a list of JSON elements as a rounded card. The card shows
 * the entry's subject, then a line joining its "commit" field and a formatted time from its "at"
 * field, then one bullet line for each entry of an optional "changes" array.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.fullTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class BlueprintHistoryItem(
    private val items: List<JsonElement>,
    private val palette: Palette
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val jsonElement = items[i]
        // The first padding is an outer margin, so the background and the 20dp rounded clip sit
        // inside it; the last padding insets the text 16dp from the card's edge.
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 6.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(palette.card)
                .padding(16.dp)
        ) {
            Text(blueprintStr(jsonElement, "subject"), color = palette.text, style = T.bodyB)
            val title = blueprintStr(jsonElement, "commit") + " \u00b7 " + fullTime(ts(blueprintStr(jsonElement, "at")))
            Text(title, color = palette.muted, style = T.tiny)
            // The element must be a JsonObject or this cast throws; a missing or non-array
            // "changes" gives null, and then no bullets are drawn.
            val changes = (jsonElement as JsonObject)["changes"] as? JsonArray
            // Each change must be a JSON primitive; a JSON null shows as an empty bullet.
            changes?.forEach { line ->
                Text(
                    "\u2022 " + (line.jsonPrimitive.contentOrNull ?: ""),
                    modifier = Modifier.padding(top = 4.dp),
                    color = palette.text,
                    style = T.small
                )
            }
        }
    }
}
