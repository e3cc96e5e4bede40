package com.mellarex.app.data

import kotlinx.serialization.Serializable

/** Configuration state reported by the server. */
@Serializable
data class ServerConfig(
    val keepDays: Double = 30.0,
    val ai: Boolean = false,
    val premium: Boolean = false,
    val me: PremiumStatus? = null,
)
