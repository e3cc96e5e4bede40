/*
 * Holds one call record for kotlinx serialization; only id, from and to have no default, so
 * missing fields take their defaults when decoded.
 */
package com.mellarex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CallLog(
    val id: String,
    val from: String,
    val to: String,
    val video: Boolean = false,
    val status: String = "",
    val startedAt: String = "",
    val answeredAt: String? = null,
    val endedAt: String? = null,
    val peer: User? = null,
    val outgoing: Boolean = false,
)
