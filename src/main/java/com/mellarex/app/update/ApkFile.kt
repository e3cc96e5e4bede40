/*
 * Serializable APK descriptor whose hash and size take defaults when absent from input.
 */
package com.mellarex.app.update

import kotlinx.serialization.Serializable

@Serializable
data class ApkFile(
    val name: String,
    val sha256: String = "",
    val size:   Long   = 0,
)
