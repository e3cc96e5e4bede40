package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** Result of a push delivery check. */
@Serializable
data class PushCheck(
    val ok: Boolean = false,
    val devices: Int = 0,
    val sent: Int = 0,
    val error: String = ""
)
