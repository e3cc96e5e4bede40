package com.mellarex.app.data

import kotlinx.serialization.json.Json

/** Lenient JSON for server payloads. */
val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = false
    // Nulls for non-nullable fields fall back to their declared defaults.
    coerceInputValues = true
    isLenient = true
}
