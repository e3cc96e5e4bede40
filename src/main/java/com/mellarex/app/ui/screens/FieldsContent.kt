/*
 * Builds column content that shows one SetRow per entry of the element's fields array.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.mellarex.app.ui.SetRow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Throws if fieldsOwner is not a JsonObject, null included; a missing or non-array fields entry
 * shows nothing.
 */
internal fun FieldsContent(fieldsOwner: JsonElement?): @Composable ColumnScope.() -> Unit = {
    val fields = (fieldsOwner as JsonObject)["fields"] as? JsonArray
    if (fields != null) {
        for (f in fields) {
            // A blank note becomes null, so the row gets no value.
            val req = blueprintStr(f, "note").ifBlank { null }
            SetRow(icon = null, label = blueprintStr(f, "name"), value = req, mono = blueprintStr(f, "type"), chevron = false)
        }
    }
}
