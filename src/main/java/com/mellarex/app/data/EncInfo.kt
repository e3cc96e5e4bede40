/*
 * Serializable record of iv, spub and rpub strings; v becomes 0 when absent from input.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EncInfo(
    val iv: String,
    val spub: String,
    val rpub: String,
    val v: Int = 0
)
