/*
 * Serializable release metadata; every field has a default, so decoding an object with missing
 * keys still succeeds.
 */
package com.mellarex.app.update

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    val versionCode: Int = 0,
    val versionName: String = "",
    val notes:       String = "",
    val builtAt:     String = "",
    /** Map of key -> APK descriptor. */
    val files:       Map<String, ApkFile> = emptyMap(),
)
