/*
 * Builds column content that renders a numbered list from the element's steps array, coloured from
 * the palette. Each step is itself a JSON array: its first value is shown as a small muted caption
 * and its second as body text.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Throws if element is not a JsonObject; a missing or non-array steps entry renders nothing.
 */
internal fun StepsContent(element: JsonElement?, palette: Palette): @Composable ColumnScope.() -> Unit = {
    val steps = (element as JsonObject)["steps"] as? JsonArray
    if (steps != null) {
        for ((i, s) in steps.withIndex()) {
            // Each step must be a JSON array, or jsonArray throws.
            val f = s.jsonArray
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.padding(14.dp),
            ) {
                // Numbering starts at 1, so index 0 shows "1"; the fixed 26dp width keeps the step
                // texts aligned.
                Text(
                    text = "${i + 1}",
                    style = T.bodyB,
                    color = palette.accent,
                    modifier = Modifier.width(26.dp),
                )
                Column {
                    // A missing entry or JSON null gives an empty string, while a nested array or
                    // object makes jsonPrimitive throw.
                    Text(
                        text = f.getOrNull(0)?.jsonPrimitive?.contentOrNull ?: "",
                        style = T.tiny,
                        color = palette.muted,
                    )
                    Text(
                        text = f.getOrNull(1)?.jsonPrimitive?.contentOrNull ?: "",
                        style = T.body,
                        color = palette.text,
                    )
                }
            }
        }
    }
}
